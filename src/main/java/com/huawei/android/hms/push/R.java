package com.huawei.android.hms.push;

public final class R {

	public static final class color {
		public static final int upsdk_black = 0x7f0a0183;
		public static final int upsdk_blue_text_007dff = 0x7f0a0184;
		public static final int upsdk_category_button_select_pressed = 0x7f0a0185;
		public static final int upsdk_white = 0x7f0a0186;
	}

	public static final class dimen {
		public static final int upsdk_dialog_content_size = 0x7f0b0103;
		public static final int upsdk_dialog_subtitle_size = 0x7f0b0104;
	}

	public static final class drawable {
		public static final int upsdk_btn_emphasis_normal_layer = 0x7f0204ea;
		public static final int upsdk_cancel_normal = 0x7f0204eb;
		public static final int upsdk_cancel_pressed = 0x7f0204ec;
		public static final int upsdk_third_download_bg = 0x7f0204ed;
		public static final int upsdk_update_all_button = 0x7f0204ee;
	}

	public static final class id {
		public static final int action = 0x7f0f06b4;
		public static final int appsize_textview = 0x7f0f06bd;
		public static final int big_pic = 0x7f0f03c5;
		public static final int cancel_imageview = 0x7f0f06b7;
		public static final int content_layout = 0x7f0f06be;
		public static final int content_textview = 0x7f0f03eb;
		public static final int divider = 0x7f0f0607;
		public static final int download_info_progress = 0x7f0f03bc;
		public static final int hms_message_text = 0x7f0f03b9;
		public static final int hms_progress_bar = 0x7f0f03bb;
		public static final int hms_progress_text = 0x7f0f03ba;
		public static final int icon = 0x7f0f0128;
		public static final int line1 = 0x7f0f03c0;
		public static final int line3 = 0x7f0f03c2;
		public static final int linear_buttons = 0x7f0f03c4;
		public static final int linear_icons = 0x7f0f03c3;
		public static final int name = 0x7f0f0384;
		public static final int name_layout = 0x7f0f06b9;
		public static final int name_textview = 0x7f0f03ea;
		public static final int right_btn = 0x7f0f03c1;
		public static final int size = 0x7f0f0424;
		public static final int size_layout = 0x7f0f06bc;
		public static final int small_btn = 0x7f0f03bd;
		public static final int smallicon = 0x7f0f03be;
		public static final int status_bar_latest_event_content = 0x7f0f03bf;
		public static final int text = 0x7f0f0286;
		public static final int third_app_dl_progress_text = 0x7f0f06b5;
		public static final int third_app_dl_progressbar = 0x7f0f06b8;
		public static final int third_app_warn_text = 0x7f0f06b6;
		public static final int title = 0x7f0f011c;
		public static final int version = 0x7f0f06bf;
		public static final int version_layout = 0x7f0f06ba;
		public static final int version_textview = 0x7f0f06bb;
	}

	public static final class layout {
		public static final int hms_download_progress = 0x7f0300e9;
		public static final int hwpush_buttons_layout = 0x7f0300ea;
		public static final int hwpush_icons_layout = 0x7f0300eb;
		public static final int hwpush_layout2 = 0x7f0300ec;
		public static final int hwpush_layout4 = 0x7f0300ed;
		public static final int hwpush_layout7 = 0x7f0300ee;
		public static final int hwpush_layout8 = 0x7f0300ef;
		public static final int upsdk_app_dl_progress_dialog = 0x7f030261;
		public static final int upsdk_ota_update_view = 0x7f030262;
	}

	public static final class string {
		public static final int connect_server_fail_prompt_toast = 0x7f080033;
		public static final int getting_message_fail_prompt_toast = 0x7f080034;
		public static final int hms_abort = 0x7f080035;
		public static final int hms_abort_message = 0x7f080036;
		public static final int hms_bindfaildlg_message = 0x7f080037;
		public static final int hms_bindfaildlg_title = 0x7f080546;
		public static final int hms_cancel = 0x7f080038;
		public static final int hms_check_failure = 0x7f080039;
		public static final int hms_check_no_update = 0x7f08003a;
		public static final int hms_checking = 0x7f08003b;
		public static final int hms_confirm = 0x7f08003c;
		public static final int hms_download_failure = 0x7f08003d;
		public static final int hms_download_no_space = 0x7f08003e;
		public static final int hms_download_retry = 0x7f08003f;
		public static final int hms_downloading = 0x7f080040;
		public static final int hms_downloading_loading = 0x7f080041;
		public static final int hms_downloading_new = 0x7f080042;
		public static final int hms_gamebox_name = 0x7f080043;
		public static final int hms_install = 0x7f080044;
		public static final int hms_install_message = 0x7f080045;
		public static final int hms_push_channel = 0x7f080046;
		public static final int hms_retry = 0x7f080047;
		public static final int hms_update = 0x7f080048;
		public static final int hms_update_message = 0x7f080049;
		public static final int hms_update_message_new = 0x7f08004a;
		public static final int hms_update_title = 0x7f08004b;
		public static final int no_available_network_prompt_toast = 0x7f08004c;
		public static final int third_app_dl_cancel_download_prompt_ex = 0x7f08004d;
		public static final int third_app_dl_install_failed = 0x7f08004e;
		public static final int third_app_dl_sure_cancel_download = 0x7f08004f;
		public static final int upsdk_app_dl_installing = 0x7f080050;
		public static final int upsdk_app_download_info_new = 0x7f080051;
		public static final int upsdk_app_size = 0x7f080052;
		public static final int upsdk_app_version = 0x7f080053;
		public static final int upsdk_cancel = 0x7f080054;
		public static final int upsdk_checking_update_prompt = 0x7f080055;
		public static final int upsdk_choice_update = 0x7f080056;
		public static final int upsdk_detail = 0x7f080057;
		public static final int upsdk_install = 0x7f080058;
		public static final int upsdk_ota_app_name = 0x7f080059;
		public static final int upsdk_ota_cancel = 0x7f08005a;
		public static final int upsdk_ota_force_cancel_new = 0x7f08005b;
		public static final int upsdk_ota_notify_updatebtn = 0x7f08005c;
		public static final int upsdk_ota_title = 0x7f08005d;
		public static final int upsdk_update_check_no_new_version = 0x7f08005e;
		public static final int upsdk_updating = 0x7f08005f;
	}

	public static final class style {
		public static final int upsdkDlDialog = 0x7f0c01d9;
	}
}
