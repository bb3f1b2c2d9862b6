package alnevel.onlineremote;

public final class R {
	public static final class attr {
	}

	public static final class dimen {
		public static final int padding_large = 0x7f050002;
		public static final int padding_medium = 0x7f050001;
		public static final int padding_small = 0x7f050000;
	}

	public static final class drawable {
		public static final int ic_action_search = 0x7f020000;
		public static final int ic_launcher = 0x7f020001;
		public static final int ic_stat_running = 0x7f020002;
	}

	public static final class id {
		public static final int LinearLayout = 0x7f090002;
		public static final int btnFinish = 0x7f09001f;
		public static final int btnStart = 0x7f090020;
		public static final int btnStop = 0x7f090021;
		public static final int cboAdapter1 = 0x7f090010;
		public static final int cboAdapter2 = 0x7f090011;
		public static final int cboAdapter3 = 0x7f090012;
		public static final int chkExtraSetting = 0x7f090017;
		public static final int chkSatellite = 0x7f09001b;
		public static final int chkSendPartialPunch = 0x7f09001a;
		public static final int lblBaudrate = 0x7f090013;
		public static final int lblControlPassword = 0x7f090007;
		public static final int lblDeviceType = 0x7f09000b;
		public static final int lblEventDate = 0x7f090018;
		public static final int lblLeftCaption = 0x7f09001c;
		public static final int lblLeftCount = 0x7f09001d;
		public static final int lblPointName = 0x7f090003;
		public static final int lblSerialAdapter = 0x7f09000f;
		public static final int lblServerDomain = 0x7f090009;
		public static final int lblUserId = 0x7f090005;
		public static final int lstLogList = 0x7f090000;
		public static final int lstPunchList = 0x7f09001e;
		public static final int mnuShowLog = 0x7f090022;
		public static final int pnlScroll = 0x7f090001;
		public static final int rdoBaudrate = 0x7f090014;
		public static final int rdoBaudrate38400 = 0x7f090015;
		public static final int rdoBaudrate4800 = 0x7f090016;
		public static final int rdoDevice = 0x7f09000c;
		public static final int rdoDeviceEMIT = 0x7f09000d;
		public static final int rdoDeviceSI = 0x7f09000e;
		public static final int txtControlName = 0x7f090004;
		public static final int txtDomain = 0x7f09000a;
		public static final int txtEventDate = 0x7f090019;
		public static final int txtPassword = 0x7f090008;
		public static final int txtUserId = 0x7f090006;
	}

	public static final class layout {
		public static final int activity_log = 0x7f030000;
		public static final int activity_main = 0x7f030001;
	}

	public static final class menu {
		public static final int activity_main = 0x7f080000;
	}

	public static final class string {
		public static final int app_name = 0x7f060000;
		public static final int button_close = 0x7f060005;
		public static final int button_start = 0x7f060007;
		public static final int button_stop = 0x7f060008;
		public static final int device_type_EMIT = 0x7f060003;
		public static final int device_type_SI = 0x7f060004;
		public static final int hint_http_server_domain = 0x7f06000a;
		public static final int label_baudrate_38400 = 0x7f060011;
		public static final int label_baudrate_4800 = 0x7f060012;
		public static final int label_control_name = 0x7f06000b;
		public static final int label_control_password = 0x7f06000d;
		public static final int label_control_user_id = 0x7f06000c;
		public static final int label_device_type = 0x7f060002;
		public static final int label_event_date = 0x7f06000f;
		public static final int label_extra_setting = 0x7f060013;
		public static final int label_http_server_domain = 0x7f060009;
		public static final int label_left_transmission = 0x7f060014;
		public static final int label_satellite_phone = 0x7f06000e;
		public static final int label_send_punches_until_now = 0x7f06001d;
		public static final int label_serial_adapter = 0x7f060006;
		public static final int label_usb_baudrate = 0x7f060010;
		public static final int label_usb_device_checking = 0x7f060022;
		public static final int menu_show_log = 0x7f060015;
		public static final int message_battery_status = 0x7f06001b;
		public static final int message_partial_card_received = 0x7f06001e;
		public static final int message_registration_completed = 0x7f06001a;
		public static final int message_transmission_compeleted = 0x7f06001c;
		public static final int message_usb_device_checked = 0x7f060021;
		public static final int message_usb_not_available = 0x7f060020;
		public static final int title_activity_log = 0x7f06001f;
		public static final int title_activity_main = 0x7f060001;
		public static final int toast_connected = 0x7f060018;
		public static final int toast_connecting = 0x7f060017;
		public static final int toast_disconnected = 0x7f060019;
		public static final int usb_device = 0x7f060016;
	}

	public static final class style {
		public static final int AppTheme = 0x7f070000;
	}

	public static final class xml {
		public static final int device_filter = 0x7f040000;
		public static final int file_paths = 0x7f040001;
	}
}
