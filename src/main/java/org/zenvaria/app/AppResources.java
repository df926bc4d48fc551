/*
 * Groups integer identifiers into nested holder classes, one for each kind of entry: colors,
 * drawables, fonts, view ids, a menu, a launcher mipmap, a plural, strings, styles and xml
 * entries. Callers read a field such as AppResources.string.ok and pass that int on to whatever
 * lookup takes an identifier; nothing here resolves, checks or changes a value. The static fields
 * are the only state, and no call order is needed, because each field gets its value from its own
 * initializer when its nested class is first used. Each group keeps its own upper 16-bit prefix,
 * and values within a group are strictly rising, so no two fields in the whole class hold the same
 * number.
 */
package org.zenvaria.app;

/**
 * The outer holder is final and has only a private constructor, so it can be neither subclassed
 * nor instantiated; it acts purely as a namespace for the nested classes. Every nested class
 * repeats that pattern, so code always reaches values statically, as AppResources.color.accent,
 * and never through an instance.
 */
public final class AppResources {
    /**
     * Declaring this constructor private also stops the compiler from supplying a public default
     * one, so the only place an AppResources object could be built is inside this class, and
     * nothing here builds one.
     */
    private AppResources() {}

    /**
     * Color identifiers, all under the prefix 0x7f05. The fields are static int without final, so
     * they are not compile-time constants. The compiler does not inline them into callers, and
     * they cannot serve as case labels in a switch. Any code with access can also reassign one at
     * runtime, which changes what every later reader sees. The lowercase class name is part of
     * each caller's field path, so renaming it breaks every reference.
     */
    public static final class color {
        /**
         * The values are not consecutive. accent is 0x7f050019 and the next field, bf_accent, is
         * 0x7f050022, a gap of 9. Adding an offset to one identifier to reach another would land
         * on a number that no field here holds, so always read the named field.
         */
        public static int accent = 0x7f050019;
        /**
         * The bf_ entries run without gaps from 0x7f050022 to 0x7f05002d, twelve values in name
         * order. A new field slotted among them by name still needs its own unused number, because
         * every value in that run is already taken.
         */
        public static int bf_accent = 0x7f050022;
        public static int bf_bg = 0x7f050023;
        public static int bf_danger = 0x7f050024;
        public static int bf_muted = 0x7f050025;
        public static int bf_outline = 0x7f050026;
        public static int bf_primary = 0x7f050027;
        public static int bf_primary_dark = 0x7f050028;
        public static int bf_primary_mid = 0x7f050029;
        public static int bf_success = 0x7f05002a;
        public static int bf_surface = 0x7f05002b;
        public static int bf_text = 0x7f05002c;
        public static int bf_warn = 0x7f05002d;
        public static int ic_launcher_background = 0x7f050077;
        /**
         * primary and primary_dark sit at 0x7f050308 and 0x7f050309, far above bf_primary and
         * bf_primary_dark at 0x7f050027 and 0x7f050028. Similar names do not mean neighbouring or
         * equal numbers, so the two pairs are not interchangeable.
         */
        public static int primary = 0x7f050308;
        public static int primary_dark = 0x7f050309;

        /**
         * The final class with a private constructor closes this group, and the same pairing
         * closes every group below.
         */
        private color() {}
    }

    /**
     * Drawable identifiers under the prefix 0x7f07, rising as listed from 0x7f07009c to
     * 0x7f0700b9. There are gaps between neighbours: for example, ic_back is 0x7f07009c and
     * ic_history is 0x7f0700a5. The set is therefore not a contiguous range that can be walked by
     * counting.
     */
    public static final class drawable {
        public static int ic_back = 0x7f07009c;
        public static int ic_history = 0x7f0700a5;
        public static int ic_launcher_fg = 0x7f0700a7;
        /**
         * The five ic_nav_ entries fill 0x7f0700af through 0x7f0700b3 with no gap, and ic_open
         * follows directly at 0x7f0700b4. The icon names do not match the names in the id group
         * (ic_nav_book here, nav_books there), so any pairing between the two has to be written
         * out field by field.
         */
        public static int ic_nav_book = 0x7f0700af;
        public static int ic_nav_invoice = 0x7f0700b0;
        public static int ic_nav_pdf = 0x7f0700b1;
        public static int ic_nav_price = 0x7f0700b2;
        public static int ic_nav_pro = 0x7f0700b3;
        public static int ic_open = 0x7f0700b4;
        public static int ic_remove = 0x7f0700b5;
        /**
         * ic_settings is 0x7f0700b7 while ic_remove just above is 0x7f0700b5, so no field in this
         * group holds 0x7f0700b6.
         */
        public static int ic_settings = 0x7f0700b7;
        public static int ic_share = 0x7f0700b8;
        public static int ic_stat = 0x7f0700b9;

        private drawable() {}
    }

    /**
     * Font identifiers under the prefix 0x7f08. As in the menu, mipmap and xml groups, numbering
     * starts with a low part of zero: inter is 0x7f080000 and the four suffixed entries follow at
     * low parts 1 through 4. A test that treated a low part of zero as meaning "no entry" would
     * therefore misread these first values.
     */
    public static final class font {
        /**
         * inter and inter_regular read alike but hold different values, 0x7f080000 and 0x7f080003,
         * so picking one or the other passes a different identifier.
         */
        public static int inter = 0x7f080000;
        public static int inter_bold = 0x7f080001;
        public static int inter_medium = 0x7f080002;
        public static int inter_regular = 0x7f080003;
        public static int inter_semibold = 0x7f080004;

        private font() {}
    }

    /**
     * View identifiers under the prefix 0x7f09: five consecutive values from 0x7f090132 to
     * 0x7f090136, in name order. Code that receives an identifier can match it against these
     * fields with equality checks. It cannot use them as switch case labels, because the fields
     * are not final.
     */
    public static final class id {
        /**
         * nav_books is the lowest of the five. A range test from nav_books to nav_pro (0x7f090132
         * to 0x7f090136) would also accept any value later placed between them, so comparing
         * against each field is the exact check.
         */
        public static int nav_books = 0x7f090132;
        public static int nav_invoice = 0x7f090133;
        public static int nav_pdf = 0x7f090134;
        public static int nav_price = 0x7f090135;
        public static int nav_pro = 0x7f090136;

        private id() {}
    }

    /**
     * The menu group holds a single identifier, 0x7f0e0000, under its own prefix 0x7f0e.
     */
    public static final class menu {
        public static int bottom_nav = 0x7f0e0000;

        private menu() {}
    }

    /**
     * The single launcher identifier, 0x7f0f0000, differs from drawable.ic_launcher_fg
     * (0x7f0700a7) and from color.ic_launcher_background (0x7f050077). The three share part of a
     * name but are not substitutes for one another.
     */
    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;

        private mipmap() {}
    }

    /**
     * The plural identifier sits under the prefix 0x7f10. results_count is 0x7f100001, a different
     * number from string.results_found (0x7f1101ee). Passing one where the other is expected hands
     * over a different identifier, so a caller must choose the field from the matching group.
     */
    public static final class plurals {
        public static int results_count = 0x7f100001;

        private plurals() {}
    }

    /**
     * String identifiers, the largest group, all under the prefix 0x7f11. They run from 0x7f11001b
     * to 0x7f110273 and rise as listed, which follows name order. Gaps are common: amz_token is
     * 0x7f110020 and app_name is 0x7f110022, for example. No string identifier can be computed
     * from a neighbour, and a new entry needs a value under 0x7f11 that no other field here holds.
     */
    public static final class string {
        public static int account = 0x7f11001b;
        public static int advanced_options = 0x7f11001c;
        public static int allow_install = 0x7f11001d;
        public static int amz_client_id = 0x7f11001e;
        public static int amz_secret = 0x7f11001f;
        public static int amz_token = 0x7f110020;
        public static int app_name = 0x7f110022;
        public static int app_storage = 0x7f110023;
        public static int attach_photo = 0x7f110025;
        public static int back = 0x7f110026;
        public static int books_done = 0x7f110027;
        public static int bulk_detected = 0x7f11002e;
        public static int bulk_empty = 0x7f11002f;
        public static int bulk_hint = 0x7f110030;
        public static int bulk_title = 0x7f110031;
        public static int busy_msg = 0x7f110032;
        public static int busy_title = 0x7f110033;
        public static int buy_credits = 0x7f110034;
        public static int buy_pro_credits = 0x7f110035;
        public static int cancel = 0x7f11003d;
        public static int cancel_row = 0x7f11003e;
        public static int cannot_open = 0x7f11003f;
        public static int case_created = 0x7f110040;
        public static int case_need_text = 0x7f110041;
        public static int channel_alerts = 0x7f110042;
        public static int channel_done = 0x7f110043;
        public static int chart_14d = 0x7f110047;
        public static int chat_support = 0x7f110048;
        public static int choose_file = 0x7f110049;
        public static int choose_pdf_or_cover = 0x7f11004a;
        public static int clear_data = 0x7f11004b;
        public static int cleared = 0x7f11004d;
        public static int close = 0x7f11004e;
        public static int code_resent = 0x7f11004f;
        public static int code_sent_to = 0x7f110050;
        public static int col_isbn = 0x7f110051;
        public static int col_pages = 0x7f110052;
        public static int col_title = 0x7f110053;
        public static int col_year = 0x7f110054;
        public static int confirm_charge_title = 0x7f110067;
        public static int confirm_clear_msg = 0x7f110068;
        public static int confirm_clear_title = 0x7f110069;
        public static int confirm_download = 0x7f11006a;
        public static int confirm_search = 0x7f11006b;
        public static int contact_support = 0x7f11006c;
        public static int continue_lbl = 0x7f11006d;
        public static int copied_value = 0x7f11006e;
        public static int cover_available = 0x7f11006f;
        public static int cover_size_kb = 0x7f110070;
        public static int cover_size_mb = 0x7f110071;
        public static int create_account = 0x7f110072;
        public static int create_account_prompt = 0x7f110073;
        public static int creating_order = 0x7f110074;
        public static int credit_history = 0x7f110075;
        public static int credit_pack = 0x7f110076;
        public static int credits_bonus = 0x7f110077;
        public static int credits_left = 0x7f110078;
        public static int credits_of = 0x7f110079;
        public static int credits_received = 0x7f11007a;
        public static int credits_total = 0x7f11007b;
        public static int credits_unlimited = 0x7f11007c;
        public static int delete_account = 0x7f11007d;
        public static int delete_reason = 0x7f11007e;
        public static int delete_submitted = 0x7f11007f;
        public static int download = 0x7f110080;
        public static int download_all = 0x7f110081;
        public static int download_done = 0x7f110082;
        public static int download_failed = 0x7f110083;
        public static int download_failed_retry = 0x7f110084;
        public static int download_now = 0x7f110085;
        public static int download_paused_for_finder = 0x7f110086;
        public static int download_selected = 0x7f110087;
        public static int download_this = 0x7f110088;
        public static int download_total = 0x7f110089;
        public static int downloading_pct = 0x7f11008a;
        public static int downloads_resumed = 0x7f11008b;
        public static int edition_of = 0x7f11008c;
        public static int enter_code = 0x7f11008d;
        public static int enter_isbn = 0x7f11008e;
        public static int error = 0x7f11008f;
        public static int feature_disabled = 0x7f110095;
        public static int file_only_excel = 0x7f110096;
        public static int file_read_failed = 0x7f110097;
        public static int file_saved_title = 0x7f110098;
        public static int fill_required = 0x7f110099;
        public static int free_resets_at = 0x7f11009a;
        public static int free_today = 0x7f11009b;
        public static int get_mrp_price = 0x7f11009c;
        public static int get_started = 0x7f11009d;
        public static int help = 0x7f11009e;
        public static int help_books = 0x7f11009f;
        public static int help_invoice = 0x7f1100a0;
        public static int help_pdf = 0x7f1100a1;
        public static int help_price = 0x7f1100a2;
        public static int help_pro = 0x7f1100a3;
        public static int help_support = 0x7f1100a4;
        public static int hint_amount = 0x7f1100a6;
        public static int hint_count = 0x7f1100a7;
        public static int hint_coupon = 0x7f1100a8;
        public static int hint_email = 0x7f1100a9;
        public static int hint_isbn = 0x7f1100aa;
        public static int hint_message = 0x7f1100ab;
        public static int hint_mobile = 0x7f1100ac;
        public static int hint_name = 0x7f1100ad;
        public static int hint_otp = 0x7f1100ae;
        public static int hint_pages = 0x7f1100af;
        public static int hint_paid_date = 0x7f1100b0;
        public static int hint_publisher = 0x7f1100b1;
        public static int hint_referral = 0x7f1100b2;
        public static int hint_subject = 0x7f1100b3;
        public static int hint_title = 0x7f1100b4;
        public static int hint_utr = 0x7f1100b5;
        public static int hint_year = 0x7f1100b6;
        public static int history_clear = 0x7f1100b7;
        public static int history_cleared = 0x7f1100b8;
        public static int history_empty = 0x7f1100b9;
        public static int instant_search = 0x7f1100bb;
        public static int interrupted_resume = 0x7f1100bc;
        public static int inv_address = 0x7f1100bd;
        public static int inv_attach = 0x7f1100be;
        public static int inv_attach_hint = 0x7f1100bf;
        public static int inv_attached = 0x7f1100c0;
        public static int inv_balance_pill = 0x7f1100c1;
        public static int inv_balance_unl = 0x7f1100c2;
        public static int inv_company = 0x7f1100c3;
        public static int inv_confirm_msg = 0x7f1100c4;
        public static int inv_confirm_title = 0x7f1100c5;
        public static int inv_cost = 0x7f1100c6;
        public static int inv_cost_note = 0x7f1100c7;
        public static int inv_date = 0x7f1100c8;
        public static int inv_download = 0x7f1100c9;
        public static int inv_downloading = 0x7f1100ca;
        public static int inv_empty = 0x7f1100cb;
        public static int inv_empty_sub = 0x7f1100cc;
        public static int inv_err_file_size = 0x7f1100cd;
        public static int inv_err_file_type = 0x7f1100ce;
        public static int inv_form_title = 0x7f1100cf;
        public static int inv_hero_sub = 0x7f1100d0;
        public static int inv_hero_title = 0x7f1100d1;
        public static int inv_isbn = 0x7f1100d2;
        public static int inv_line_isbn = 0x7f1100d3;
        public static int inv_line_qty = 0x7f1100d4;
        public static int inv_load_failed = 0x7f1100d5;
        public static int inv_notes = 0x7f1100d6;
        public static int inv_pending_note = 0x7f1100d7;
        public static int inv_price_pill = 0x7f1100d8;
        public static int inv_pull = 0x7f1100d9;
        public static int inv_qty = 0x7f1100da;
        public static int inv_reason = 0x7f1100db;
        public static int inv_refunded = 0x7f1100dc;
        public static int inv_remove = 0x7f1100dd;
        public static int inv_requested = 0x7f1100de;
        public static int inv_send = 0x7f1100df;
        public static int inv_sending = 0x7f1100e0;
        public static int inv_sent_msg = 0x7f1100e1;
        public static int inv_sent_title = 0x7f1100e2;
        public static int inv_status_pending = 0x7f1100e3;
        public static int inv_status_ready = 0x7f1100e4;
        public static int inv_status_rejected = 0x7f1100e5;
        public static int inv_submit = 0x7f1100e6;
        public static int inv_tab_mine = 0x7f1100e7;
        public static int inv_tab_mine_n = 0x7f1100e8;
        public static int inv_tab_new = 0x7f1100e9;
        public static int invite_friends = 0x7f1100ea;
        public static int isbn_bulk_hint = 0x7f1100eb;
        public static int isbn_single = 0x7f1100ec;
        public static int job_busy = 0x7f1100ee;
        public static int job_done_body = 0x7f1100ef;
        public static int job_done_title = 0x7f1100f0;
        public static int job_failed_title = 0x7f1100f1;
        public static int job_stopped_title = 0x7f1100f2;
        public static int lang_english = 0x7f1100f3;
        public static int lang_hindi = 0x7f1100f4;
        public static int later = 0x7f1100f5;
        public static int ledger_empty = 0x7f1100f6;
        public static int ledger_note = 0x7f1100f7;
        public static int live_file = 0x7f1100f8;
        /**
         * maintenance_default at 0x7f110109 follows live_file at 0x7f1100f8, a jump of 17. Further
         * on, need_code at 0x7f110162 follows min_of at 0x7f110123, a jump of 63. Names that are
         * adjacent in the listing are often far apart in value.
         */
        public static int maintenance_default = 0x7f110109;
        public static int maintenance_title = 0x7f11010a;
        public static int match_title = 0x7f11010b;
        public static int max_lbl = 0x7f110122;
        public static int min_of = 0x7f110123;
        public static int need_code = 0x7f110162;
        public static int need_email = 0x7f110163;
        public static int need_publisher = 0x7f110164;
        public static int need_query = 0x7f110165;
        public static int need_screenshot = 0x7f110166;
        public static int need_utr = 0x7f110167;
        public static int new_case = 0x7f110168;
        public static int next = 0x7f110169;
        public static int no = 0x7f11016a;
        public static int no_cases = 0x7f11016b;
        public static int no_credits = 0x7f11016c;
        public static int no_credits_msg = 0x7f11016d;
        public static int no_file = 0x7f11016e;
        public static int no_internet = 0x7f11016f;
        public static int no_notifications = 0x7f110170;
        public static int no_payments = 0x7f110171;
        public static int no_pdf_found = 0x7f110172;
        public static int no_pro_credits_msg = 0x7f110173;
        public static int no_pro_plans = 0x7f110174;
        public static int no_upi_app = 0x7f110175;
        public static int not_found_list = 0x7f110176;
        public static int nothing_selected = 0x7f110177;
        public static int notifications = 0x7f110178;
        public static int ocr_done = 0x7f110179;
        public static int ocr_failed = 0x7f11017a;
        public static int offer_line = 0x7f11017b;
        public static int offline_body = 0x7f11017c;
        public static int offline_title = 0x7f11017d;
        public static int ok = 0x7f11017e;
        /**
         * The onboard_ entries take eight consecutive values, 0x7f11017f to 0x7f110186, with body
         * before title on each page because of name order. Page n's body is 0x7f11017f plus 2(n−1)
         * and its title is one more, so page 3 gives 0x7f110183 and 0x7f110184. This pattern
         * describes the current numbers only, so code should still read the named fields.
         */
        public static int onboard_1_body = 0x7f11017f;
        public static int onboard_1_title = 0x7f110180;
        public static int onboard_2_body = 0x7f110181;
        public static int onboard_2_title = 0x7f110182;
        public static int onboard_3_body = 0x7f110183;
        public static int onboard_3_title = 0x7f110184;
        public static int onboard_4_body = 0x7f110185;
        public static int onboard_4_title = 0x7f110186;
        public static int open = 0x7f110187;
        public static int open_invoice = 0x7f110188;
        public static int open_settings = 0x7f110189;
        public static int order_utr = 0x7f11018a;
        public static int otp_hint = 0x7f11018b;
        public static int output_folder = 0x7f11018c;
        public static int pause = 0x7f110192;
        public static int pause_row = 0x7f110193;
        public static int pausing = 0x7f110194;
        public static int pay_after_hint = 0x7f110195;
        public static int pay_exact_amount = 0x7f110196;
        public static int pay_order_code = 0x7f110197;
        public static int pay_order_expired = 0x7f110198;
        public static int pay_order_expires = 0x7f110199;
        public static int pay_order_title = 0x7f11019a;
        public static int pay_upi_hint = 0x7f11019b;
        public static int pay_with_upi_app = 0x7f11019c;
        public static int payment_history = 0x7f11019d;
        public static int payment_history_note = 0x7f11019e;
        public static int payment_submitted = 0x7f11019f;
        public static int pdf_results = 0x7f1101a0;
        public static int photo_attached = 0x7f1101a1;
        public static int photo_optional = 0x7f1101a2;
        public static int photo_selected = 0x7f1101a3;
        public static int plan_credits_no_expiry = 0x7f1101a4;
        public static int plan_credits_valid = 0x7f1101a5;
        public static int plan_free = 0x7f1101a6;
        public static int plan_label = 0x7f1101a7;
        public static int plan_price_line = 0x7f1101a8;
        public static int plan_unlimited_valid = 0x7f1101a9;
        public static int pool_pro = 0x7f1101aa;
        public static int price_chip = 0x7f1101ab;
        public static int price_chip_loading = 0x7f1101ac;
        public static int price_tiers = 0x7f1101ad;
        public static int privacy_policy = 0x7f1101ae;
        public static int pro_back_at = 0x7f1101af;
        public static int pro_back_in = 0x7f1101b0;
        public static int pro_balance = 0x7f1101b1;
        public static int pro_balance_loading = 0x7f1101b2;
        public static int pro_balance_unlimited = 0x7f1101b3;
        public static int pro_bulk = 0x7f1101b4;
        public static int pro_credits_of = 0x7f1101b5;
        public static int pro_credits_received = 0x7f1101b6;
        public static int pro_credits_total = 0x7f1101b7;
        public static int pro_credits_unlimited = 0x7f1101b8;
        public static int pro_dashboard = 0x7f1101b9;
        public static int pro_live_title = 0x7f1101ba;
        public static int pro_offline = 0x7f1101bb;
        public static int pro_offline_title = 0x7f1101bc;
        public static int pro_plan_bonus = 0x7f1101bd;
        public static int pro_plan_credits = 0x7f1101be;
        public static int pro_plan_days = 0x7f1101bf;
        public static int pro_plan_line = 0x7f1101c0;
        public static int pro_plan_no_expiry = 0x7f1101c1;
        public static int pro_plan_offer = 0x7f1101c2;
        public static int pro_plan_unlimited = 0x7f1101c3;
        public static int pro_plans_note = 0x7f1101c4;
        public static int pro_plans_title = 0x7f1101c5;
        public static int pro_pool_note = 0x7f1101c6;
        public static int pro_summary = 0x7f1101c7;
        public static int pro_title = 0x7f1101c8;
        public static int pro_total_line = 0x7f1101c9;
        public static int pro_unpaid = 0x7f1101ca;
        public static int pro_users_only = 0x7f1101cb;
        public static int profile = 0x7f1101cc;
        /**
         * The pu_ entries take sixteen consecutive values, 0x7f1101cd through 0x7f1101dc. Their
         * order is alphabetical, so position in this run says nothing about how the entries relate
         * to one another.
         */
        public static int pu_confirmed = 0x7f1101cd;
        public static int pu_disc_preset = 0x7f1101ce;
        public static int pu_discount = 0x7f1101cf;
        public static int pu_if_no_mrp = 0x7f1101d0;
        public static int pu_isbn_col = 0x7f1101d1;
        public static int pu_need_one = 0x7f1101d2;
        public static int pu_offers = 0x7f1101d3;
        public static int pu_on_amazon = 0x7f1101d4;
        public static int pu_overwrite = 0x7f1101d5;
        public static int pu_prime = 0x7f1101d6;
        public static int pu_sales_level = 0x7f1101d7;
        public static int pu_selling = 0x7f1101d8;
        public static int pu_sheet = 0x7f1101d9;
        public static int pu_verify = 0x7f1101da;
        public static int pu_want_mrp = 0x7f1101db;
        public static int pu_want_sale = 0x7f1101dc;
        public static int purchased_credits = 0x7f1101dd;
        public static int rate_app = 0x7f1101de;
        public static int reading_screenshot = 0x7f1101df;
        public static int ready = 0x7f1101e0;
        public static int referral_code = 0x7f1101e1;
        public static int referral_explain = 0x7f1101e2;
        public static int referral_share = 0x7f1101e3;
        public static int referral_stats = 0x7f1101e4;
        public static int resend_code = 0x7f1101e5;
        public static int resend_in = 0x7f1101e6;
        public static int resets_at = 0x7f1101e7;
        public static int result_error = 0x7f1101e8;
        public static int result_found = 0x7f1101e9;
        public static int result_not_found = 0x7f1101ea;
        public static int result_saved = 0x7f1101eb;
        public static int results_all_tabs = 0x7f1101ec;
        public static int results_empty = 0x7f1101ed;
        public static int results_found = 0x7f1101ee;
        public static int results_history_title = 0x7f1101ef;
        public static int results_remove = 0x7f1101f0;
        public static int results_remove_msg = 0x7f1101f1;
        public static int results_remove_note = 0x7f1101f2;
        public static int results_removed = 0x7f1101f3;
        public static int results_saved_in = 0x7f1101f4;
        public static int results_this_tab = 0x7f1101f5;
        public static int results_title = 0x7f1101f6;
        public static int results_view_all = 0x7f1101f7;
        public static int resume = 0x7f1101f8;
        public static int resume_row = 0x7f1101f9;
        public static int resuming = 0x7f1101fa;
        public static int retry = 0x7f1101fb;
        public static int retrying = 0x7f1101fc;
        public static int root_warning = 0x7f1101fd;
        public static int row_book = 0x7f1101fe;
        public static int row_cover = 0x7f1101ff;
        public static int rows_saved_partial = 0x7f110200;
        public static int sales_rank_max = 0x7f110201;
        public static int save = 0x7f110202;
        public static int save_excel = 0x7f110203;
        public static int save_profile = 0x7f110204;
        public static int saved_as = 0x7f110205;
        public static int saved_download_folder = 0x7f110206;
        public static int scan = 0x7f110207;
        public static int scan_failed = 0x7f110208;
        public static int search = 0x7f110209;
        public static int search_all = 0x7f11020a;
        public static int search_history = 0x7f11020b;
        public static int searching = 0x7f11020e;
        public static int send = 0x7f110211;
        public static int send_code = 0x7f110212;
        public static int send_message = 0x7f110213;
        public static int server_unreachable = 0x7f110214;
        public static int settings = 0x7f110215;
        public static int settings_amazon = 0x7f110216;
        public static int settings_google_key = 0x7f110217;
        public static int settings_language = 0x7f110218;
        public static int share = 0x7f110219;
        public static int shortfall_msg = 0x7f11021a;
        public static int shortfall_title = 0x7f11021b;
        public static int sign_in = 0x7f11021e;
        public static int sign_in_required = 0x7f11021f;
        public static int sign_out = 0x7f110220;
        public static int sign_out_confirm = 0x7f110221;
        public static int size_mb = 0x7f110222;
        public static int skip = 0x7f110223;
        public static int sort_lbl = 0x7f110224;
        /**
         * The st_ entries take ten consecutive values, 0x7f110225 to 0x7f11022e, in alphabetical
         * order rather than any order of states. Code that maps a state to one of them has to do
         * so by name, not by offset from st_answered.
         */
        public static int st_answered = 0x7f110225;
        public static int st_approved = 0x7f110226;
        public static int st_closed = 0x7f110227;
        public static int st_done = 0x7f110228;
        public static int st_downloading = 0x7f110229;
        public static int st_failed = 0x7f11022a;
        public static int st_open = 0x7f11022b;
        public static int st_pending = 0x7f11022c;
        public static int st_rejected = 0x7f11022d;
        public static int st_waiting = 0x7f11022e;
        public static int start = 0x7f11022f;
        public static int starting = 0x7f110230;
        /**
         * The stat_ entries take twelve consecutive values, 0x7f110231 to 0x7f11023c. They are
         * distinct from the st_ entries above: stat_failed is 0x7f110236 while st_failed is
         * 0x7f11022a, so the near-identical names must not be confused.
         */
        public static int stat_available = 0x7f110231;
        public static int stat_books = 0x7f110232;
        public static int stat_checked = 0x7f110233;
        public static int stat_downloaded = 0x7f110234;
        public static int stat_duplicates = 0x7f110235;
        public static int stat_failed = 0x7f110236;
        public static int stat_not_available = 0x7f110237;
        public static int stat_remaining = 0x7f110238;
        public static int stat_skipped = 0x7f110239;
        public static int stat_speed = 0x7f11023a;
        public static int stat_success = 0x7f11023b;
        public static int stat_total = 0x7f11023c;
        public static int step_of = 0x7f11023e;
        public static int stop = 0x7f11023f;
        public static int stop_not_download = 0x7f110240;
        public static int stopping = 0x7f110241;
        public static int submit_case = 0x7f110242;
        public static int submit_feedback = 0x7f110243;
        public static int submit_payment = 0x7f110244;
        public static int support_cases = 0x7f110245;
        public static int support_cases_note = 0x7f110246;
        public static int support_team = 0x7f110247;
        /**
         * The tab_ entries take five consecutive values, 0x7f110248 through 0x7f11024c, the same
         * count as the nav ids and the ic_nav_ drawables. Their names differ from both, so any
         * pairing across groups must be spelled out per field.
         */
        public static int tab_books = 0x7f110248;
        public static int tab_invoice = 0x7f110249;
        public static int tab_pdf = 0x7f11024a;
        public static int tab_price = 0x7f11024b;
        public static int tab_pro = 0x7f11024c;
        public static int telegram = 0x7f11024d;
        public static int terms = 0x7f11024e;
        public static int test = 0x7f11024f;
        public static int testing_account = 0x7f110250;
        public static int thanks_feedback = 0x7f110251;
        public static int theme_dark = 0x7f110252;
        public static int theme_light = 0x7f110253;
        public static int tier_cover = 0x7f110254;
        public static int tier_note = 0x7f110255;
        public static int tier_pdf = 0x7f110256;
        public static int tier_row = 0x7f110257;
        public static int tier_search = 0x7f110258;
        public static int today_usage = 0x7f110259;
        public static int try_again_shortly = 0x7f11025a;
        public static int type_message = 0x7f11025b;
        public static int type_reply = 0x7f11025c;
        public static int unpause = 0x7f11025d;
        public static int update_available = 0x7f11025e;
        public static int update_available_title = 0x7f11025f;
        public static int update_now = 0x7f110260;
        public static int update_required = 0x7f110261;
        public static int update_required_note = 0x7f110262;
        public static int update_required_title = 0x7f110263;
        public static int update_version = 0x7f110264;
        public static int updated_at = 0x7f110265;
        public static int upi_id_label = 0x7f110266;
        public static int upload_screenshot = 0x7f110267;
        public static int verify = 0x7f110268;
        public static int view_plans = 0x7f110269;
        public static int volume_n = 0x7f11026a;
        public static int volumes_found = 0x7f11026b;
        public static int waiting_internet = 0x7f11026c;
        public static int want_cover = 0x7f11026d;
        public static int want_pdf = 0x7f11026e;
        public static int whats_new = 0x7f11026f;
        public static int whatsapp = 0x7f110270;
        public static int year_of = 0x7f110271;
        public static int yes_continue = 0x7f110272;
        public static int you = 0x7f110273;

        private string() {}
    }

    /**
     * Style identifiers under the prefix 0x7f12, three in all. The first is 0x7f120227, and the
     * two Widget_ entries are adjacent at 0x7f120330 and 0x7f120331. The mixed-case field names
     * are used exactly as written, so references must match their capitals and underscores.
     */
    public static final class style {
        public static int Theme_LibGen = 0x7f120227;
        public static int Widget_BookFinder_Button = 0x7f120330;
        public static int Widget_BookFinder_TextInput = 0x7f120331;

        private style() {}
    }

    /**
     * xml identifiers under the prefix 0x7f14: two consecutive values starting at 0x7f140000. No
     * group in this class uses 0x7f13, the prefix lying between styles and xml.
     */
    public static final class xml {
        public static int file_paths = 0x7f140000;
        public static int locales_config = 0x7f140001;

        /**
         * The private constructor closes the last group, so every nested holder, like the outer
         * class, is reachable only through its static fields.
         */
        private xml() {}
    }
}
