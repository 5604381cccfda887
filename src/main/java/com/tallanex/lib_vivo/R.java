package com.tallanex.lib_vivo;

public final class R {
	public static final class drawable {
		private drawable() {
		}

		public static final int test = 2130771969;
		public static final int testicon = 2130771970;
		public static final int vivo_native_bg_detail_btn = 2130771972;
		public static final int vivo_native_bg_install_btn = 2130771973;
	}

	public static final class id {
		private id() {
		}

		public static final int app_bg = 2130837505;
		public static final int container = 2130837514;
		public static final int ad_bg = 2130837504;
		public static final int app_desc_view = 2130837506;
		public static final int app_icon = 2130837507;
		public static final int app_icon_view = 2130837508;
		public static final int app_name = 2130837509;
		public static final int app_title_view = 2130837510;
		public static final int app_version = 2130837511;
		public static final int banner_layout = 2130837512;
		public static final int close_btn = 2130837513;
		public static final int countdown = 2130837515;
		public static final int img_ad = 2130837516;
		public static final int img_ad_icon = 2130837517;
		public static final int img_ad_img = 2130837518;
		public static final int install_btn = 2130837519;
		public static final int text_desc = 2130837520;
		public static final int text_title = 2130837521;
		public static final int web_icon_view = 2130837522;
	}

	public static final class layout {
		private layout() {
		}

		public static final int ad_banner_wrap = 2130903040;
		public static final int vivo_native_banner = 2130903041;
		public static final int vivo_native_interstitial_activity = 2130903042;
		public static final int vivo_native_splash_activity = 2130903043;
	}

	public static final class mipmap {
		private mipmap() {
		}

		public static final int vivo_ad_logo_img = 2130968578;
		public static final int vivo_install_bn_normal_bg_img = 2130968579;
		public static final int vivo_install_bn_pressed_bg_img = 2130968580;
		public static final int vivo_module_biz_ui_banner_close_bg_normal = 2130968581;
		public static final int vivo_module_biz_ui_interstitial_detail_bn_normal = 2130968582;
		public static final int vivo_module_biz_ui_interstitial_detail_bn_pressed = 2130968583;
		public static final int vivo_native_interstitial_bg = 2130968584;
		public static final int vivo_native_splash_bg = 2130968585;
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 2131034112;
	}

	public static final class style {
		private style() {
		}

		public static final int vivo_native_insert_dialog = 2131099651;
	}

	public static final class xml {
		private xml() {
		}

		public static final int network_security_config = 2131165184;
	}
}
