package com.miterix.launcher;

public final class R {
    public static final class anim {
        public static final int allapps_start=0x7f040000;
        public static final int allapps_stop=0x7f040001;
    }
    public static final class array {
        public static final int workspaceCountArray=0x7f060000;
        public static final int workspaceValues=0x7f060001;
        public static final int HomeKeyArray=0x7f060002;
        public static final int HomeKeyValues=0x7f060003;
        public static final int DockbarStyleArray=0x7f060004;
        public static final int DockbarStyleValues=0x7f060005;
        public static final int wallpapers=0x7f060006;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int holo_light_blue=0x7f070000;
        public static final int dim_holo_light_blue=0x7f070001;
        public static final int holo_dark_red=0x7f070002;
        public static final int holo_light_gray=0x7f070003;
        public static final int holo_dark_gray=0x7f070004;
        public static final int dim_holo_dark_gray=0x7f070005;
        public static final int black=0x7f070006;
    }
    public static final class dimen {
        public static final int workspace_cell_width=0x7f080000;
        public static final int workspace_cell_height=0x7f080001;
        public static final int scroll_zone=0x7f080002;
        public static final int hotseat_size=0x7f080003;
        public static final int icon_size=0x7f080004;
        public static final int hotseatbar_height=0x7f080005;
    }
    public static final class drawable {
        public static final int activity_title_bg=0x7f020000;
        public static final int activity_title_bg_selected=0x7f020001;
        public static final int btn_check_holo_dark=0x7f020002;
        public static final int btn_check_off_disable_focused_holo_dark=0x7f020003;
        public static final int btn_check_off_disabled_focused_holo_dark=0x7f020004;
        public static final int btn_check_off_disabled_holo_dark=0x7f020005;
        public static final int btn_check_off_focused_holo_dark=0x7f020006;
        public static final int btn_check_off_holo_dark=0x7f020007;
        public static final int btn_check_off_pressed_holo_dark=0x7f020008;
        public static final int btn_check_on_disabled_focused_holo_dark=0x7f020009;
        public static final int btn_check_on_disabled_holo_dark=0x7f02000a;
        public static final int btn_check_on_focused_holo_dark=0x7f02000b;
        public static final int btn_check_on_holo_dark=0x7f02000c;
        public static final int btn_check_on_pressed_holo_dark=0x7f02000d;
        public static final int btn_default_disabled_focused_holo_dark=0x7f02000e;
        public static final int btn_default_disabled_holo_dark=0x7f02000f;
        public static final int btn_default_focused_holo_dark=0x7f020010;
        public static final int btn_default_holo_dark=0x7f020011;
        public static final int btn_default_normal_holo_dark=0x7f020012;
        public static final int btn_default_pressed_holo_dark=0x7f020013;
        public static final int button_background=0x7f020014;
        public static final int dot3d_blue_active=0x7f020015;
        public static final int dot3d_cyan_active=0x7f020016;
        public static final int dot3d_green_active=0x7f020017;
        public static final int dot3d_inactive=0x7f020018;
        public static final int dot3d_purple_active=0x7f020019;
        public static final int dot3d_red_active=0x7f02001a;
        public static final int hotseat_bg_panel=0x7f02001b;
        public static final int hotseat_bg_panel_sense=0x7f02001c;
        public static final int hotseat_scrubber_holo=0x7f02001d;
        public static final int ic_allapps=0x7f02001e;
        public static final int ic_allapps_miui=0x7f02001f;
        public static final int ic_allapps_pressed=0x7f020020;
        public static final int ic_launcher=0x7f020021;
        public static final int ic_launcher_browser=0x7f020022;
        public static final int ic_launcher_browser_blue=0x7f020023;
        public static final int ic_launcher_browser_cyan=0x7f020024;
        public static final int ic_launcher_browser_green=0x7f020025;
        public static final int ic_launcher_browser_miui=0x7f020026;
        public static final int ic_launcher_browser_purple=0x7f020027;
        public static final int ic_launcher_browser_red=0x7f020028;
        public static final int ic_launcher_browser_sense=0x7f020029;
        public static final int ic_launcher_clear_active_holo=0x7f02002a;
        public static final int ic_launcher_clear_normal_holo=0x7f02002b;
        public static final int ic_launcher_contacts=0x7f02002c;
        public static final int ic_launcher_contacts_blue=0x7f02002d;
        public static final int ic_launcher_contacts_cyan=0x7f02002e;
        public static final int ic_launcher_contacts_green=0x7f02002f;
        public static final int ic_launcher_contacts_miui=0x7f020030;
        public static final int ic_launcher_contacts_purple=0x7f020031;
        public static final int ic_launcher_contacts_red=0x7f020032;
        public static final int ic_launcher_contacts_sense=0x7f020033;
        public static final int ic_launcher_phone=0x7f020034;
        public static final int ic_launcher_phone_blue=0x7f020035;
        public static final int ic_launcher_phone_cyan=0x7f020036;
        public static final int ic_launcher_phone_green=0x7f020037;
        public static final int ic_launcher_phone_miui=0x7f020038;
        public static final int ic_launcher_phone_purple=0x7f020039;
        public static final int ic_launcher_phone_red=0x7f02003a;
        public static final int ic_launcher_phone_sense=0x7f02003b;
        public static final int ic_launcher_smsmms=0x7f02003c;
        public static final int ic_launcher_smsmms_blue=0x7f02003d;
        public static final int ic_launcher_smsmms_cyan=0x7f02003e;
        public static final int ic_launcher_smsmms_green=0x7f02003f;
        public static final int ic_launcher_smsmms_miui=0x7f020040;
        public static final int ic_launcher_smsmms_purple=0x7f020041;
        public static final int ic_launcher_smsmms_red=0x7f020042;
        public static final int ic_launcher_smsmms_sense=0x7f020043;
        public static final int ic_market=0x7f020044;
        public static final int ic_menu_overflow=0x7f020045;
        public static final int portal_container_holo=0x7f020046;
        public static final int portal_ring_inner_holo=0x7f020047;
        public static final int portal_ring_outer_holo=0x7f020048;
        public static final int selectable_item=0x7f020049;
        public static final int selectable_title=0x7f02004a;
        public static final int wallpaper_architecture=0x7f02004b;
        public static final int wallpaper_architecture_small=0x7f02004c;
        public static final int wallpaper_bubblegum=0x7f02004d;
        public static final int wallpaper_bubblegum_small=0x7f02004e;
        public static final int wallpaper_canyon=0x7f02004f;
        public static final int wallpaper_canyon_small=0x7f020050;
        public static final int wallpaper_chroma=0x7f020051;
        public static final int wallpaper_chroma_small=0x7f020052;
        public static final int wallpaper_escape=0x7f020053;
        public static final int wallpaper_escape_small=0x7f020054;
        public static final int wallpaper_fidelity=0x7f020055;
        public static final int wallpaper_fidelity_small=0x7f020056;
        public static final int wallpaper_flora=0x7f020057;
        public static final int wallpaper_flora_small=0x7f020058;
        public static final int wallpaper_kepler=0x7f020059;
        public static final int wallpaper_kepler_small=0x7f02005a;
        public static final int wallpaper_leaf=0x7f02005b;
        public static final int wallpaper_leaf_small=0x7f02005c;
        public static final int wallpaper_noir=0x7f02005d;
        public static final int wallpaper_noir_small=0x7f02005e;
        public static final int wallpaper_outofthebox=0x7f02005f;
        public static final int wallpaper_outofthebox_small=0x7f020060;
    }
    public static final class id {
        public static final int allapps=0x7f0c0000;
        public static final int apps_tabview=0x7f0c0001;
        public static final int apps_pager=0x7f0c0002;
        public static final int widgets_pager=0x7f0c0003;
        public static final int app_icon=0x7f0c0004;
        public static final int app_label=0x7f0c0005;
        public static final int icon=0x7f0c0006;
        public static final int label=0x7f0c0007;
        public static final int appslist=0x7f0c0008;
        public static final int btn_cancel=0x7f0c0009;
        public static final int droparea=0x7f0c000a;
        public static final int drop_area_icon=0x7f0c000b;
        public static final int drop_area_text=0x7f0c000c;
        public static final int folderview=0x7f0c000d;
        public static final int hiddenlayout=0x7f0c000e;
        public static final int folderviewsmall=0x7f0c000f;
        public static final int foldergrid=0x7f0c0010;
        public static final int edittext=0x7f0c0011;
        public static final int application_view=0x7f0c0013;
        public static final int app_domain=0x7f0c0014;
        public static final int btn_check=0x7f0c0015;
        public static final int btn_ok=0x7f0c0016;
        public static final int hotseatbar=0x7f0c0017;
        public static final int page_indicator=0x7f0c0018;
        public static final int hotseatedit=0x7f0c0012;
        public static final int hotseatpanel=0x7f0c0019;
        public static final int btn_phone=0x7f0c001a;
        public static final int btn_contacts=0x7f0c001b;
        public static final int btn_allapps=0x7f0c001c;
        public static final int btn_smsmms=0x7f0c001d;
        public static final int btn_browser=0x7f0c001e;
        public static final int draglayer=0x7f0c001f;
        public static final int dragdropbackground=0x7f0c0020;
        public static final int workspace=0x7f0c0021;
        public static final int message_text=0x7f0c0022;
        public static final int list=0x7f0c0023;
        public static final int flipper=0x7f0c0024;
        public static final int preview1=0x7f0c0025;
        public static final int preview2=0x7f0c0026;
        public static final int container=0x7f0c0027;
        public static final int setwallpaper=0x7f0c0028;
        public static final int widgetbutton=0x7f0c0029;
        public static final int workspaceoverview=0x7f0c002a;
        public static final int set_wallpaper=0x7f0c002b;
        public static final int settings=0x7f0c002c;
    }
    public static final class layout {
        public static final int allapps=0x7f030000;
        public static final int appdialog_item=0x7f030001;
        public static final int appitem=0x7f030002;
        public static final int applications_dialog=0x7f030003;
        public static final int dropzone=0x7f030004;
        public static final int folderview=0x7f030005;
        public static final int hotseat_edit=0x7f030006;
        public static final int hotseatbar=0x7f030007;
        public static final int imageicon=0x7f030008;
        public static final int launcher=0x7f030009;
        public static final int launcher_error_dialog=0x7f03000a;
        public static final int shortcut_dialog=0x7f03000b;
        public static final int wallpaper_chooser=0x7f03000c;
        public static final int widgets_replace=0x7f03000d;
        public static final int workspaceoverview=0x7f03000e;
    }
    public static final class menu {
        public static final int mainmenu=0x7f0b0000;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
        public static final int set_wallpaper=0x7f090001;
        public static final int settings=0x7f090002;
        public static final int remove_icon=0x7f090003;
        public static final int remove_app=0x7f090004;
        public static final int uninstall_error=0x7f090005;
        public static final int uninstall_request=0x7f090006;
        public static final int uninstall_message_forbidden=0x7f090007;
        public static final int choose_widget=0x7f090008;
        public static final int widget_install_information=0x7f090009;
    }
    public static final class style {
        public static final int Theme_Phoenix_Launcher=0x7f0a0000;
        public static final int Theme_Phoenix_AppView=0x7f0a0001;
    }
    public static final class xml {
        public static final int settings=0x7f050000;
    }
}
