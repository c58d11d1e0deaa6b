package com.DrameRo;

public final class R {

	public static final class style {
		public static final int AppBaseTheme = 2131623940;
		public static final int AppTheme = 2131623941;

	}

	public static final class string {
		public static final int app_name = 2131558421;
		public static final int hello_world = 2131558488;
		public static final int menu_settings = 2131558496;

	}

}
