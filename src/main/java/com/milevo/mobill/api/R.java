package com.milevo.mobill.api;

public final class R {
	public static final class string {
		public static final int com_pridalio_iap_btn_cancel = 2131099708;
		public static final int com_pridalio_iap_btn_confirm = 2131099709;
		public static final int com_pridalio_iap_btn_no = 2131099710;
		public static final int com_pridalio_iap_btn_yes = 2131099711;
		public static final int com_pridalio_iap_confirm_purchase = 2131099712;
		public static final int com_pridalio_iap_error_authorization = 2131099713;
		public static final int com_pridalio_iap_error_inapp_failed = 2131099714;
		public static final int com_pridalio_iap_error_inapp_initilized_error = 2131099715;
		public static final int com_pridalio_iap_error_network_timeout = 2131099716;
		public static final int com_pridalio_iap_error_server_failed = 2131099717;
		public static final int com_pridalio_iap_error_server_unknown = 2131099718;
		public static final int com_pridalio_iap_error_unsupported_device = 2131099719;
		public static final int com_pridalio_iap_error_unsupported_market = 2131099720;
		public static final int com_pridalio_iap_error_user_cancel = 2131099721;
		public static final int com_pridalio_iap_notify_purchase_complete = 2131099722;
		public static final int com_pridalio_iap_title_dialog_purchase = 2131099723;
	}
	public static final class layout {
		public static final int com_pridalio_iap_main = 2130903077;
	}
	public static final class id {
		public static final int com_pridalio_iap_main_progress_bar = 2131427475;
	}
}
