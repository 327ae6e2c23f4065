package ind.riaz.iap;

public final class R {
	public static final class string {
		public static final int action_settings = 0x7f080020;
		public static final int app_name = 0x7f08002a;
		public static final int close = 0x7f080040;
		public static final int donation_1 = 0x7f080105;
		public static final int donation_10 = 0x7f080106;
		public static final int donation_20 = 0x7f080107;
		public static final int donation_4 = 0x7f080108;
		public static final int donation_50 = 0x7f080109;
		public static final int donation_99 = 0x7f08010a;
		public static final int donation_action = 0x7f08010b;
		public static final int donation_error_iab_setup = 0x7f08010c;
		public static final int donation_info = 0x7f08010d;
		public static final int donation_item_bought = 0x7f08010e;
		public static final int donation_item_label = 0x7f08010f;
		public static final int donation_no_responsibility = 0x7f080110;
		public static final int donation_title = 0x7f080111;
		public static final int hello_world = 0x7f08004e;
	}

	public static final class layout {
		public static final int donation_iab_item = 0x7f040035;
		public static final int dialog = 0x7f040031;
		public static final int dialog_skeleton = 0x7f040033;
		public static final int donation_dialog = 0x7f040034;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f0b0003;
		public static final int AppTheme = 0x7f0b0038;
		public static final int TextAppearance_Dialog_Message = 0x7f0b00f6;
	}

	public static final class id {
		public static final int content = 0x7f100082;
		public static final int message = 0x7f100083;
		public static final int title = 0x7f100033;
		public static final int info = 0x7f100086;
		public static final int error = 0x7f100087;
		public static final int grid = 0x7f100088;
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f0a0010;
		public static final int activity_vertical_margin = 0x7f0a0048;
	}

	public static final class color {
		public static final int donation_normal = 0x7f0f0046;
		public static final int donation_purchased = 0x7f0f0047;
	}

	public static final class drawable {
		public static final int ic_dialog_donation = 0x7f020068;
		public static final int ic_warning = 0x7f020078;
	}
}
