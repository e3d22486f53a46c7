package com.alex.biogranapp;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_menu_nav = 0x7f0700b2;
        public static int ic_add = 0x7f07009e;
        public static int ic_calendar = 0x7f0700a0;
        public static int prescription_item_bg = 0x7f070108;
        public static int logo_nuevo = 0x7f0700bc;
        public static int ic_launcher_background = 0x7f0700ab;
        public static int ic_launcher_foreground = 0x7f0700ac;
        public static int ic_logo_nuevo_background = 0x7f0700ad;
        public static int ic_dashboard = 0x7f0700a9;
        public static int ic_logout = 0x7f0700ae;
        public static int ic_next = 0x7f0700b5;
        public static int ic_person = 0x7f0700b9;
        private drawable() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 0x7f0d0000;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        public static int ic_logo_nuevo = 0x7f0e0002;
        public static int ic_logo_nuevo_foreground = 0x7f0e0003;
        public static int ic_logo_nuevo_round = 0x7f0e0004;
        private mipmap() {}
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int btn_color = 0x7f05002c;
        public static int ligthgreendark = 0x7f050072;
        public static int ligthgreen = 0x7f050071;
        public static int indigo = 0x7f050070;
        public static int white = 0x7f0502fb;
        private color() {}
    }

    public static final class string {
        public static int default_notification_channel_id = 0x7f110045;
        public static int google_app_id = 0x7f110051;
        public static int gcm_defaultSenderId = 0x7f11004f;
        public static int google_storage_bucket = 0x7f110053;
        public static int project_id = 0x7f1100c0;
        public static int google_api_key = 0x7f110050;
        public static int google_crash_reporting_api_key = 0x7f110052;
        public static int app_name = 0x7f11001e;
        public static int date_format = 0x7f110044;
        private string() {}
    }

    public static final class id {
        public static int ac_product_name = 0x7f08000f;
        public static int bottom_navigation = 0x7f080065;
        public static int btn_confirmar = 0x7f080073;
        public static int et_observaciones = 0x7f0800e6;
        public static int tvNombreAgronomo = 0x7f080229;
        public static int rv_products = 0x7f0801b5;
        public static int rvw_visitas = 0x7f0801b7;
        public static int cv_confirmar = 0x7f0800ae;
        public static int toolbar = 0x7f08021d;
        public static int et_search = 0x7f0800e8;
        public static int btn_products = 0x7f080078;
        public static int nav_profile = 0x7f08016f;
        public static int tv_observaciones = 0x7f080248;
        public static int tv_fecha_visita = 0x7f08023c;
        public static int rv_agronomist_visits = 0x7f0801b3;
        public static int nav_dashboard = 0x7f08016d;
        public static int btn_ver_detalles = 0x7f08007c;
        public static int tv_detail_date = 0x7f080231;
        public static int nav_menu = 0x7f08016e;
        public static int container_prescriptions = 0x7f0800a0;
        public static int dashboardLayout = 0x7f0800b5;
        public static int et_treatment = 0x7f0800ea;
        public static int btn_mis_visitas = 0x7f080077;
        public static int profileLayout = 0x7f0801a5;
        public static int tv_detail_name = 0x7f080235;
        public static int et_dosage = 0x7f0800e1;
        public static int cg_status_filter = 0x7f080087;
        public static int et_diagnosis = 0x7f0800e0;
        public static int et_fecha_visita = 0x7f0800e3;
        public static int btn_cancel_visit = 0x7f080071;
        public static int chip_scheduled = 0x7f080091;
        public static int btn_remove_prescription = 0x7f080079;
        public static int tv_detail_stock = 0x7f080237;
        public static int btn_add_prescription = 0x7f08006f;
        public static int chip_cancelled = 0x7f08008e;
        public static int tv_detail_category = 0x7f08022e;
        public static int btn_buscar = 0x7f080070;
        public static int tv_detail_client = 0x7f08022f;
        public static int tv_product_stock = 0x7f08024c;
        public static int main = 0x7f080130;
        public static int et_frequency = 0x7f0800e4;
        public static int agronomistDashContent = 0x7f08004b;
        public static int linearLayout = 0x7f08012c;
        public static int tv_profile_created_at = 0x7f08024e;
        public static int tv_user_display_name = 0x7f080255;
        public static int et_notes = 0x7f0800e5;
        public static int tv_firebase_alert_msg = 0x7f08023d;
        public static int btn_finish_visit = 0x7f080074;
        public static int et_password = 0x7f0800e7;
        public static int iv_dash_footer_icon = 0x7f08011e;
        public static int btn_solicitar_visita = 0x7f08007b;
        public static int tv_go_to_login = 0x7f08023e;
        public static int tv_detail_description = 0x7f080232;
        public static int cv_dash_today_visits = 0x7f0800b0;
        public static int tv_alert_title = 0x7f08022b;
        public static int containerHorarios = 0x7f08009f;
        public static int tv_dash_today_visits = 0x7f08022d;
        public static int layout_prescriptions = 0x7f080124;
        public static int tv_duracion_visita = 0x7f080239;
        public static int tv_nombre_cliente = 0x7f080247;
        public static int tv_profile_address = 0x7f08024d;
        public static int tv_go_to_register = 0x7f08023f;
        public static int main_content = 0x7f080131;
        public static int rv_visitas = 0x7f0801b6;
        public static int cv_firebase_alert = 0x7f0800b2;
        public static int tv_hora_inicio = 0x7f080242;
        public static int tv_fecha = 0x7f08023b;
        public static int iv_profile_avatar = 0x7f08011f;
        public static int tv_profile_header_role = 0x7f080252;
        public static int tv_hora = 0x7f080240;
        public static int tv_detail_price = 0x7f080236;
        public static int tv_profile_phone = 0x7f080253;
        public static int swipeRefreshLayout = 0x7f0801f7;
        public static int tv_alert_desc = 0x7f08022a;
        public static int tv_nombre_agronomo = 0x7f080246;
        public static int tv_detail_lote = 0x7f080234;
        public static int tv_id = 0x7f080244;
        public static int tv_profile_dni = 0x7f08024f;
        public static int tv_estado = 0x7f08023a;
        public static int spinner_hora_visita = 0x7f0801e0;
        public static int tv_product_name = 0x7f08024a;
        public static int tv_product_category = 0x7f080249;
        public static int et_search_client = 0x7f0800e9;
        public static int tv_hora_fin = 0x7f080241;
        public static int chip_completed = 0x7f08008f;
        public static int customerDashContent = 0x7f0800ac;
        public static int tv_detail_expiration = 0x7f080233;
        public static int cv_dashboard_footer = 0x7f0800b1;
        public static int tv_mis_visitas_label = 0x7f080245;
        public static int tv_hora_visita = 0x7f080243;
        public static int btn_logout = 0x7f080076;
        public static int tv_detail_usage = 0x7f080238;
        public static int chip_all = 0x7f08008d;
        public static int et_email = 0x7f0800e2;
        public static int tv_profile_email = 0x7f080250;
        public static int cv_dash_pending_visits = 0x7f0800af;
        public static int btn_go_to_menu = 0x7f080075;
        public static int btn_siguiente = 0x7f08007a;
        public static int tv_profile_header_name = 0x7f080251;
        public static int btn_close_firebase_alert = 0x7f080072;
        public static int tv_dash_pending_reports = 0x7f08022c;
        public static int tv_detail_composition = 0x7f080230;
        public static int tv_title = 0x7f080254;
        public static int tv_welcome = 0x7f080256;
        public static int tv_product_price = 0x7f08024b;
        public static int chip_group_categories = 0x7f080090;
        public static int cv_siguiente = 0x7f0800b3;
        public static int rv_agronomos = 0x7f0801b4;
        private id() {}
    }

    public static final class layout {
        public static int item_appointment = 0x7f0b003b;
        public static int item_visit = 0x7f0b003e;
        public static int activity_agronomist_schedule = 0x7f0b001c;
        public static int activity_main = 0x7f0b001f;
        public static int item_product = 0x7f0b003d;
        public static int agronomist_item = 0x7f0b0026;
        public static int activity_register = 0x7f0b0023;
        public static int activity_product_detail = 0x7f0b0021;
        public static int item_prescription = 0x7f0b003c;
        public static int activity_appointments = 0x7f0b001d;
        public static int activity_create_appointment = 0x7f0b001e;
        public static int row_confirm_detail = 0x7f0b0078;
        public static int activity_menu = 0x7f0b0020;
        public static int activity_products = 0x7f0b0022;
        public static int row_profile_info = 0x7f0b0079;
        public static int activity_visit_details = 0x7f0b0024;
        public static int activity_visits = 0x7f0b0025;
        private layout() {}
    }

    public static final class style {
        public static int Theme_App_Starting = 0x7f120214;
        public static int MenuButton = 0x7f12013e;
        public static int Theme_BiogranApp = 0x7f12022b;
        public static int Base_Theme_BiogranApp = 0x7f120059;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f140001;
        public static int backup_rules = 0x7f140000;
        private xml() {}
    }
}
