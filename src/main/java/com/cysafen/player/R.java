package com.cysafen.player;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int tab_fade_in = 0x7f01002c;
        public static int tab_fade_out = 0x7f01002d;

        private anim() {
        }
    }

    public static final class color {
        public static int background = 0x7f06001d;
        public static int card = 0x7f06002c;
        public static int divider = 0x7f06005b;
        public static int drawer_bg = 0x7f06005c;
        public static int drawer_item_text = 0x7f06005d;
        public static int error = 0x7f06005e;
        public static int focus = 0x7f060068;
        public static int ic_launcher_background = 0x7f06006d;
        public static int interactive_card_background = 0x7f06006e;
        public static int interactive_card_stroke = 0x7f06006f;
        public static int login_box_stroke = 0x7f060070;
        public static int login_link_text = 0x7f060071;
        public static int login_pill_text = 0x7f060072;
        public static int login_restore_chip_text = 0x7f060073;
        public static int login_restore_head = 0x7f060074;
        public static int login_restore_text = 0x7f060075;
        public static int login_trial_text = 0x7f060076;
        public static int menu_item_background = 0x7f0602ce;
        public static int navigation_item_content = 0x7f060306;
        public static int overlay_background = 0x7f060309;
        public static int primary = 0x7f06030a;
        public static int primary_dark = 0x7f06030b;
        public static int primary_light = 0x7f06030e;
        public static int selection_stroke = 0x7f06031b;
        public static int selection_surface = 0x7f06031c;
        public static int selection_surface_pressed = 0x7f06031d;
        public static int skin_accent = 0x7f06031e;
        public static int success = 0x7f06031f;
        public static int surface = 0x7f060320;
        public static int text_hint = 0x7f060327;
        public static int text_primary = 0x7f060328;
        public static int text_secondary = 0x7f060329;
        public static int warning = 0x7f06032c;

        private color() {
        }
    }

    public static final class dimen {
        public static int button_height = 0x7f070052;
        public static int elevation_lg = 0x7f070091;
        public static int elevation_md = 0x7f070092;
        public static int elevation_sm = 0x7f070093;
        public static int epg_channel_column_width = 0x7f070094;
        public static int header_height = 0x7f0700bb;
        public static int live_browser_panel_width = 0x7f0700c6;
        public static int live_header_height = 0x7f0700c7;
        public static int login_width = 0x7f0700c8;
        public static int logo_size = 0x7f0700c9;
        public static int navigation_drawer_width = 0x7f070339;
        public static int playback_drawer_width = 0x7f070349;
        public static int radius_lg = 0x7f07034a;
        public static int radius_md = 0x7f07034b;
        public static int radius_sm = 0x7f07034c;
        public static int radius_xl = 0x7f07034d;
        public static int search_width_tv = 0x7f07034e;
        public static int space_lg = 0x7f07034f;
        public static int space_md = 0x7f070350;
        public static int space_sm = 0x7f070351;
        public static int space_xl = 0x7f070352;
        public static int space_xs = 0x7f070353;
        public static int space_xxl = 0x7f070354;
        public static int text_body = 0x7f070355;
        public static int text_caption = 0x7f070356;
        public static int text_display = 0x7f070357;
        public static int text_subtitle = 0x7f070358;
        public static int text_title = 0x7f070359;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int app_logo = 0x7f080077;
        public static int app_logo_wide = 0x7f080078;
        public static int app_mark = 0x7f080079;
        public static int bg_account_avatar = 0x7f08007c;
        public static int bg_account_status_chip = 0x7f08007d;
        public static int bg_ai_bubble_bot = 0x7f08007e;
        public static int bg_ai_bubble_you = 0x7f08007f;
        public static int bg_ai_chip = 0x7f080080;
        public static int bg_ai_drawer = 0x7f080081;
        public static int bg_ai_scroll_focus = 0x7f080082;
        public static int bg_back_focus = 0x7f080083;
        public static int bg_dashboard = 0x7f080084;
        public static int bg_dialog_window = 0x7f080085;
        public static int bg_drawer_item = 0x7f080086;
        public static int bg_feature_pill = 0x7f080087;
        public static int bg_feature_screen = 0x7f080088;
        public static int bg_help_artwork = 0x7f080089;
        public static int bg_login_card = 0x7f08008a;
        public static int bg_login_chip = 0x7f08008b;
        public static int bg_login_digit = 0x7f08008c;
        public static int bg_login_feature = 0x7f08008d;
        public static int bg_login_field = 0x7f08008e;
        public static int bg_login_ghost = 0x7f08008f;
        public static int bg_login_link = 0x7f080090;
        public static int bg_login_notice_err = 0x7f080091;
        public static int bg_login_notice_ok = 0x7f080092;
        public static int bg_login_pill = 0x7f080093;
        public static int bg_login_restore = 0x7f080094;
        public static int bg_login_restore_chip = 0x7f080095;
        public static int bg_login_secondary = 0x7f080096;
        public static int bg_login_trial = 0x7f080097;
        public static int bg_more_focus = 0x7f080098;
        public static int bg_multiview_slot = 0x7f080099;
        public static int bg_multiview_slot_selector = 0x7f08009a;
        public static int bg_navigation_item = 0x7f08009b;
        public static int bg_outline_pill = 0x7f08009c;
        public static int bg_player_btn = 0x7f08009d;
        public static int bg_player_btn_flat = 0x7f08009e;
        public static int bg_player_chip = 0x7f08009f;
        public static int bg_player_dock = 0x7f0800a0;
        public static int bg_player_pill = 0x7f0800a1;
        public static int bg_player_play = 0x7f0800a2;
        public static int bg_player_progress = 0x7f0800a3;
        public static int bg_player_scrim = 0x7f0800a4;
        public static int bg_player_top = 0x7f0800a5;
        public static int bg_player_track = 0x7f0800a6;
        public static int bg_primary_action = 0x7f0800a7;
        public static int bg_program_drawer = 0x7f0800a8;
        public static int bg_program_logo = 0x7f0800a9;
        public static int bg_program_pill = 0x7f0800aa;
        public static int bg_program_progress = 0x7f0800ab;
        public static int bg_settings_action = 0x7f0800ac;
        public static int bg_support_input = 0x7f0800ad;
        public static int bg_support_message = 0x7f0800ae;
        public static int bg_support_message_for_you = 0x7f0800af;
        public static int bg_support_quote = 0x7f0800b0;
        public static int bg_support_round_button = 0x7f0800b1;
        public static int bg_unsupported_info = 0x7f0800b2;
        public static int home_broadcast = 0x7f080111;
        public static int home_progress = 0x7f080112;
        public static int ic_ai = 0x7f080113;
        public static int ic_aspect = 0x7f080115;
        public static int ic_auto_volume = 0x7f080116;
        public static int ic_back = 0x7f080117;
        public static int ic_cc_on = 0x7f08011e;
        public static int ic_check = 0x7f08011f;
        public static int ic_clear_cache = 0x7f080121;
        public static int ic_close = 0x7f080123;
        public static int ic_cu_back = 0x7f080124;
        public static int ic_cu_close = 0x7f080125;
        public static int ic_cu_forward = 0x7f080126;
        public static int ic_decoder = 0x7f080127;
        public static int ic_dialpad = 0x7f080128;
        public static int ic_download = 0x7f080129;
        public static int ic_eye = 0x7f08012a;
        public static int ic_favorite = 0x7f08012b;
        public static int ic_grid = 0x7f08012c;
        public static int ic_h_account = 0x7f08012d;
        public static int ic_h_card = 0x7f08012e;
        public static int ic_h_fire = 0x7f08012f;
        public static int ic_h_history = 0x7f080130;
        public static int ic_h_search = 0x7f080131;
        public static int ic_h_trophy = 0x7f080132;
        public static int ic_history = 0x7f080133;
        public static int ic_home = 0x7f080134;
        public static int ic_home_menu = 0x7f080135;
        public static int ic_info = 0x7f080136;
        public static int ic_keyboard = 0x7f080137;
        public static int ic_list = 0x7f080139;
        public static int ic_live_chat = 0x7f08013a;
        public static int ic_lock = 0x7f08013b;
        public static int ic_logout = 0x7f08013c;
        public static int ic_mail = 0x7f080140;
        public static int ic_mic_chat = 0x7f080141;
        public static int ic_more_vert = 0x7f080142;
        public static int ic_next = 0x7f080147;
        public static int ic_pause = 0x7f080148;
        public static int ic_play = 0x7f080149;
        public static int ic_prev = 0x7f08014a;
        public static int ic_program_info = 0x7f08014b;
        public static int ic_refresh = 0x7f08014c;
        public static int ic_remote_help = 0x7f08014d;
        public static int ic_schedule = 0x7f08014e;
        public static int ic_send = 0x7f080150;
        public static int ic_settings = 0x7f080151;
        public static int ic_slot_tv = 0x7f080152;
        public static int ic_speaker = 0x7f080153;
        public static int ic_sync = 0x7f080154;
        public static int ic_tv = 0x7f080155;
        public static int ic_vpn = 0x7f080156;
        public static int ic_watch_chat = 0x7f080157;
        public static int login_art_fade = 0x7f080159;
        public static int login_baseball = 0x7f08015a;
        public static int login_basketball = 0x7f08015b;
        public static int login_brand_scrim = 0x7f08015c;
        public static int login_continue = 0x7f08015d;
        public static int login_quarterback = 0x7f08015e;
        public static int support_desk = 0x7f0801a7;
        public static int xc_spinner = 0x7f0801ab;

        private drawable() {
        }
    }

    public static final class font {
        public static int manrope = 0x7f090000;
        public static int manrope_vf = 0x7f090001;

        private font() {
        }
    }

    public static final class id {
        public static int aboutDeviceInfo = 0x7f0a000e;
        public static int accountAvatar = 0x7f0a0032;
        public static int accountCard = 0x7f0a0033;
        public static int accountName = 0x7f0a0034;
        public static int accountPlan = 0x7f0a0035;
        public static int accountStatusChip = 0x7f0a0036;
        public static int accountUpdated = 0x7f0a0037;
        public static int action_account = 0x7f0a003b;
        public static int action_catchup = 0x7f0a0043;
        public static int action_events = 0x7f0a0047;
        public static int action_exit_app = 0x7f0a0048;
        public static int action_help = 0x7f0a0049;
        public static int action_home = 0x7f0a004a;
        public static int action_logout = 0x7f0a004c;
        public static int action_manage_subscription = 0x7f0a004d;
        public static int action_master_search = 0x7f0a004e;
        public static int action_recently_watched = 0x7f0a0054;
        public static int action_refresh_all = 0x7f0a0055;
        public static int action_refresh_guide = 0x7f0a0056;
        public static int action_reminders = 0x7f0a0057;
        public static int action_settings = 0x7f0a0058;
        public static int action_trending = 0x7f0a005a;
        public static int aiAssistant = 0x7f0a005e;
        public static int aiAssistantSwitch = 0x7f0a005f;
        public static int aiChips = 0x7f0a0060;
        public static int aiClear = 0x7f0a0061;
        public static int aiClose = 0x7f0a0062;
        public static int aiInput = 0x7f0a0063;
        public static int aiMessages = 0x7f0a0064;
        public static int aiOnline = 0x7f0a0065;
        public static int aiPanel = 0x7f0a0066;
        public static int aiScroll = 0x7f0a0067;
        public static int aiSend = 0x7f0a0068;
        public static int aiStatus = 0x7f0a0069;
        public static int appVersion = 0x7f0a0073;
        public static int authorBadge = 0x7f0a0077;
        public static int authorName = 0x7f0a0078;
        public static int autoCleanSummary = 0x7f0a007a;
        public static int autoReconnect = 0x7f0a007e;
        public static int autoReconnectSummary = 0x7f0a007f;
        public static int autoRefresh = 0x7f0a0080;
        public static int autoRefreshSummary = 0x7f0a0081;
        public static int autoVolume = 0x7f0a0082;
        public static int autoVolumeSwitch = 0x7f0a0083;
        public static int avatar = 0x7f0a0084;
        public static int bottomOverlay = 0x7f0a008e;
        public static int btnAction = 0x7f0a0093;
        public static int btnAi = 0x7f0a0094;
        public static int btnAspect = 0x7f0a0095;
        public static int btnBack = 0x7f0a0096;
        public static int btnChat = 0x7f0a0097;
        public static int btnDecoder = 0x7f0a0098;
        public static int btnGrid = 0x7f0a0099;
        public static int btnInfo = 0x7f0a009a;
        public static int btnLogin = 0x7f0a009b;
        public static int btnMore = 0x7f0a009c;
        public static int btnNext = 0x7f0a009d;
        public static int btnPlayPause = 0x7f0a009e;
        public static int btnPrev = 0x7f0a009f;
        public static int btnProgram = 0x7f0a00a0;
        public static int btnRefreshAccount = 0x7f0a00a1;
        public static int btnRenew = 0x7f0a00a2;
        public static int btnSubtitle = 0x7f0a00a3;
        public static int btnVoice = 0x7f0a00a4;
        public static int btnVpn = 0x7f0a00a5;
        public static int btnVpnRotate = 0x7f0a00a6;
        public static int cardCatchup = 0x7f0a00ab;
        public static int cardEvents = 0x7f0a00ac;
        public static int cardFavorites = 0x7f0a00ad;
        public static int cardLiveEvents = 0x7f0a00ae;
        public static int cardLiveTv = 0x7f0a00af;
        public static int cardNotification = 0x7f0a00b0;
        public static int cardRoot = 0x7f0a00b1;
        public static int cardSettings = 0x7f0a00b2;
        public static int cardSupport = 0x7f0a00b3;
        public static int cardTrending = 0x7f0a00b4;
        public static int categoryCard = 0x7f0a00b6;
        public static int checkForUpdates = 0x7f0a00bf;
        public static int checkForUpdatesSummary = 0x7f0a00c0;
        public static int chipRow = 0x7f0a00c3;
        public static int chipRow2 = 0x7f0a00c4;
        public static int chipScroll = 0x7f0a00c5;
        public static int chipScroll2 = 0x7f0a00c6;
        public static int chkRemember = 0x7f0a00c7;
        public static int choiceCheck = 0x7f0a00c8;
        public static int choiceContainer = 0x7f0a00c9;
        public static int choiceLabel = 0x7f0a00ca;
        public static int choiceRow = 0x7f0a00cb;
        public static int choiceScroll = 0x7f0a00cc;
        public static int connectionsBar = 0x7f0a00d8;
        public static int connectionsSub = 0x7f0a00d9;
        public static int connectionsTile = 0x7f0a00da;
        public static int connectionsValue = 0x7f0a00db;
        public static int contentRoot = 0x7f0a00e0;
        public static int controlsRow = 0x7f0a00e3;
        public static int dialogMessage = 0x7f0a00f8;
        public static int dialogNegative = 0x7f0a00f9;
        public static int dialogPositive = 0x7f0a00fa;
        public static int dialogTitle = 0x7f0a00fb;
        public static int drawerLayout = 0x7f0a010c;
        public static int drawer_browse = 0x7f0a010d;
        public static int drawer_device = 0x7f0a010e;
        public static int editSearch = 0x7f0a0115;
        public static int edtPassword = 0x7f0a0118;
        public static int edtUsername = 0x7f0a0119;
        public static int epgProgress = 0x7f0a0120;
        public static int epgTrack = 0x7f0a0121;
        public static int exitApp = 0x7f0a0123;
        public static int expirySub = 0x7f0a0159;
        public static int expiryTile = 0x7f0a015a;
        public static int expiryValue = 0x7f0a015b;
        public static int extras = 0x7f0a015c;
        public static int footerGuide = 0x7f0a016d;
        public static int forceRefresh = 0x7f0a016e;
        public static int guideVertical = 0x7f0a017b;
        public static int guidelineHorizontal = 0x7f0a017c;
        public static int guidelineVertical = 0x7f0a017d;
        public static int headerCard = 0x7f0a017e;
        public static int helpCancel = 0x7f0a0180;
        public static int helpDescription = 0x7f0a0181;
        public static int helpStart = 0x7f0a0182;
        public static int helpTitle = 0x7f0a0183;
        public static int imgChannelLogo = 0x7f0a0191;
        public static int imgFavorite = 0x7f0a0192;
        public static int imgIcon = 0x7f0a0193;
        public static int imgLogo = 0x7f0a0194;
        public static int imgPlaying = 0x7f0a0195;
        public static int label1 = 0x7f0a01a1;
        public static int label2 = 0x7f0a01a2;
        public static int label3 = 0x7f0a01a3;
        public static int label4 = 0x7f0a01a4;
        public static int labelNext = 0x7f0a01a5;
        public static int labelNow = 0x7f0a01a6;
        public static int layoutTime = 0x7f0a01a9;
        public static int layoutTitle = 0x7f0a01aa;
        public static int loginBackButton = 0x7f0a01b3;
        public static int loginCard = 0x7f0a01b4;
        public static int loginEmailAgain = 0x7f0a01b5;
        public static int loginEmailField = 0x7f0a01b6;
        public static int loginEmailGo = 0x7f0a01b7;
        public static int loginEmailHelper = 0x7f0a01b8;
        public static int loginEmailNote = 0x7f0a01b9;
        public static int loginEmailOther = 0x7f0a01ba;
        public static int loginFooter = 0x7f0a01bb;
        public static int loginFooterCode = 0x7f0a01bc;
        public static int loginFooterMain = 0x7f0a01bd;
        public static int loginFooterOther = 0x7f0a01be;
        public static int loginHelpButton = 0x7f0a01bf;
        public static int loginHero = 0x7f0a01c0;
        public static int loginLoading = 0x7f0a01c1;
        public static int loginLoadingLayout = 0x7f0a01c2;
        public static int loginMain = 0x7f0a01c3;
        public static int loginMoreButton = 0x7f0a01c4;
        public static int loginNewHint = 0x7f0a01c5;
        public static int loginOther = 0x7f0a01c6;
        public static int loginPrivacy = 0x7f0a01c7;
        public static int loginProviderHint = 0x7f0a01c8;
        public static int loginRestore = 0x7f0a01c9;
        public static int loginRestoreForget = 0x7f0a01ca;
        public static int loginRestoreHead = 0x7f0a01cb;
        public static int loginRestoreOr = 0x7f0a01cc;
        public static int loginRestorePress = 0x7f0a01cd;
        public static int loginRestoreRow = 0x7f0a01ce;
        public static int loginRestoreText = 0x7f0a01cf;
        public static int loginSavedButton = 0x7f0a01d0;
        public static int loginSavedText = 0x7f0a01d1;
        public static int loginServer = 0x7f0a01d2;
        public static int loginStage = 0x7f0a01d3;
        public static int loginStartButton = 0x7f0a01d4;
        public static int loginVpnLabel = 0x7f0a01d5;
        public static int loginVpnSwitch = 0x7f0a01d6;
        public static int loginVpnToggle = 0x7f0a01d7;
        public static int logout = 0x7f0a01d8;
        public static int manageCategories = 0x7f0a01da;
        public static int menuContainer = 0x7f0a01f4;
        public static int messageText = 0x7f0a01f6;
        public static int messageTime = 0x7f0a01f7;
        public static int parentalLock = 0x7f0a0246;
        public static int parentalLockStatus = 0x7f0a0247;
        public static int pbSplash = 0x7f0a024b;
        public static int pinError = 0x7f0a024f;
        public static int pinInput = 0x7f0a0250;
        public static int pinMessage = 0x7f0a0251;
        public static int pinNegative = 0x7f0a0252;
        public static int pinPositive = 0x7f0a0253;
        public static int pinTitle = 0x7f0a0254;
        public static int playerView = 0x7f0a0255;
        public static int playerView1 = 0x7f0a0256;
        public static int playerView2 = 0x7f0a0257;
        public static int playerView3 = 0x7f0a0258;
        public static int playerView4 = 0x7f0a0259;
        public static int privacyPolicy = 0x7f0a025e;
        public static int progActCatchup = 0x7f0a025f;
        public static int progActRemind = 0x7f0a0260;
        public static int progActShare = 0x7f0a0261;
        public static int progActSleep = 0x7f0a0262;
        public static int progChannel = 0x7f0a0263;
        public static int progClose = 0x7f0a0264;
        public static int progDescription = 0x7f0a0265;
        public static int progLeft = 0x7f0a0266;
        public static int progLogo = 0x7f0a0267;
        public static int progNextBox = 0x7f0a0268;
        public static int progNextTime = 0x7f0a0269;
        public static int progNextTitle = 0x7f0a026a;
        public static int progNowLabel = 0x7f0a026b;
        public static int progProgress = 0x7f0a026c;
        public static int progScroll = 0x7f0a026d;
        public static int progTime = 0x7f0a026e;
        public static int progTimeRow = 0x7f0a026f;
        public static int progTitle = 0x7f0a0270;
        public static int progress = 0x7f0a0271;
        public static int progress1 = 0x7f0a0272;
        public static int progress2 = 0x7f0a0273;
        public static int progress3 = 0x7f0a0274;
        public static int progress4 = 0x7f0a0275;
        public static int progressBar = 0x7f0a0276;
        public static int progressLoading = 0x7f0a0277;
        public static int relaySub = 0x7f0a027d;
        public static int relayTile = 0x7f0a027e;
        public static int relayValue = 0x7f0a027f;
        public static int remoteHelp = 0x7f0a0280;
        public static int replyQuote = 0x7f0a0281;
        public static int rightNav = 0x7f0a0285;
        public static int root = 0x7f0a0289;
        public static int rvItems = 0x7f0a028c;
        public static int searchRow = 0x7f0a0297;
        public static int settingsBack = 0x7f0a02a5;
        public static int settingsScroll = 0x7f0a02a6;
        public static int slot1 = 0x7f0a02b1;
        public static int slot2 = 0x7f0a02b2;
        public static int slot3 = 0x7f0a02b3;
        public static int slot4 = 0x7f0a02b4;
        public static int softwareDecoding = 0x7f0a02b9;
        public static int softwareDecodingSwitch = 0x7f0a02ba;
        public static int switchEnabled = 0x7f0a02d5;
        public static int tilPassword = 0x7f0a02f7;
        public static int tilUsername = 0x7f0a02f8;
        public static int topTint = 0x7f0a0300;
        public static int tvVersion = 0x7f0a030d;
        public static int tvWelcome = 0x7f0a030e;
        public static int txtAccountType = 0x7f0a030f;
        public static int txtAccountUpdated = 0x7f0a0310;
        public static int txtBadge = 0x7f0a0311;
        public static int txtCategory = 0x7f0a0312;
        public static int txtChannelNumber = 0x7f0a0313;
        public static int txtChannelTitle = 0x7f0a0314;
        public static int txtClock = 0x7f0a0315;
        public static int txtConnections = 0x7f0a0316;
        public static int txtDate = 0x7f0a0317;
        public static int txtEmpty = 0x7f0a0318;
        public static int txtExpiry = 0x7f0a0319;
        public static int txtFocusLabel = 0x7f0a031a;
        public static int txtLead = 0x7f0a031b;
        public static int txtLoading = 0x7f0a031c;
        public static int txtName = 0x7f0a031d;
        public static int txtNextTime = 0x7f0a031e;
        public static int txtNextTitle = 0x7f0a031f;
        public static int txtNowTime = 0x7f0a0320;
        public static int txtNowTitle = 0x7f0a0321;
        public static int txtOverlayChannel = 0x7f0a0322;
        public static int txtPlan = 0x7f0a0323;
        public static int txtPlayerError = 0x7f0a0324;
        public static int txtRemaining = 0x7f0a0325;
        public static int txtStatus = 0x7f0a0326;
        public static int txtSub = 0x7f0a0327;
        public static int txtSub2 = 0x7f0a0328;
        public static int txtSubtitle = 0x7f0a0329;
        public static int txtTitle = 0x7f0a032a;
        public static int txtUserName = 0x7f0a032b;
        public static int txtVpnStatus = 0x7f0a032c;
        public static int unsupportedChip = 0x7f0a0330;
        public static int unsupportedDetail = 0x7f0a0331;
        public static int unsupportedExit = 0x7f0a0332;
        public static int viewIndicator = 0x7f0a0338;
        public static int vpnTunnel = 0x7f0a0342;
        public static int vpnTunnelSummary = 0x7f0a0343;
        public static int vpnTunnelSwitch = 0x7f0a0344;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_dashboard = 0x7f0d001c;
        public static int activity_feature_list = 0x7f0d001d;
        public static int activity_login = 0x7f0d001e;
        public static int activity_multiview = 0x7f0d001f;
        public static int activity_player = 0x7f0d0020;
        public static int activity_splash = 0x7f0d0021;
        public static int activity_unsupported_device = 0x7f0d0022;
        public static int dialog_choice = 0x7f0d0033;
        public static int dialog_confirm = 0x7f0d0034;
        public static int dialog_info = 0x7f0d0035;
        public static int dialog_pin = 0x7f0d0036;
        public static int dialog_progress = 0x7f0d0037;
        public static int dialog_remote_help = 0x7f0d0038;
        public static int item_channel = 0x7f0d0045;
        public static int item_dialog_choice = 0x7f0d0046;
        public static int item_feature_row = 0x7f0d0047;
        public static int item_manage_category = 0x7f0d0048;
        public static int item_support_message = 0x7f0d0049;
        public static int layout_ai_drawer = 0x7f0d004a;
        public static int layout_program_drawer = 0x7f0d004b;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_live_right_drawer = 0x7f0f0000;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_foreground = 0x7f100001;
        public static int ic_launcher_round = 0x7f100002;
        public static int tv_banner = 0x7f100003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f12001c;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Player = 0x7f130078;
        public static int MultiViewLabel = 0x7f130157;
        public static int ProgramDrawerAction = 0x7f130166;
        public static int Theme_Player = 0x7f130297;
        public static int XCLoginChip = 0x7f13048a;
        public static int XCLoginDigit = 0x7f13048b;
        public static int XCLoginLine = 0x7f13048c;
        public static int XCLoginPill = 0x7f13048d;
        public static int XCLoginSecondary = 0x7f13048e;
        public static int XCSpinner = 0x7f13048f;
        public static int XCTextBody = 0x7f130490;
        public static int XCTextCaption = 0x7f130491;
        public static int XCTextDisplay = 0x7f130492;
        public static int XCTextSubtitle = 0x7f130493;
        public static int XCTextTitle = 0x7f130494;
        public static int XCType_BodyLarge = 0x7f130495;
        public static int XCType_BodyMedium = 0x7f130496;
        public static int XCType_BodySmall = 0x7f130497;
        public static int XCType_DisplayLarge = 0x7f130498;
        public static int XCType_DisplayMedium = 0x7f130499;
        public static int XCType_DisplaySmall = 0x7f13049a;
        public static int XCType_HeadlineLarge = 0x7f13049b;
        public static int XCType_HeadlineMedium = 0x7f13049c;
        public static int XCType_HeadlineSmall = 0x7f13049d;
        public static int XCType_LabelLarge = 0x7f13049e;
        public static int XCType_LabelMedium = 0x7f13049f;
        public static int XCType_LabelSmall = 0x7f1304a0;
        public static int XCType_TitleLarge = 0x7f1304a1;
        public static int XCType_TitleMedium = 0x7f1304a2;
        public static int XCType_TitleSmall = 0x7f1304a3;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;
        public static int file_paths = 0x7f150002;

        private xml() {
        }
    }
}
