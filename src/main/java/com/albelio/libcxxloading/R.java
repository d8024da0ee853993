package com.albelio.libcxxloading;

public final class R {
	public static final class array{
		public static final int update_prompt = 2131165184;
		public static final int is_updating = 2131165185;
	}
	
	public static final class drawable{
		public static final int logo_bg = 2130837505;
	}
	
	public static final class style {
		public static final int WebviewDialog = 2131099650;
	    public static final int AppBaseTheme = 2131099648;
	    public static final int AppTheme = 2131099649;
	    public static final int Waiting = 2131099651;
	    public static final int TextUpdating = 2131099652;
	}
	public static final class string {
	    public static final int app_name = 2131034112;
	    public static final int dump = 2131034116;
	    public static final int loading = 2131034117;
	    public static final int version_update_label = 2131034118;
	    public static final int to_download = 2131034119;
	    public static final int InstallNew = 2131034113;
	    public static final int Update = 2131034114;
	    public static final int Confirm = 2131034115;
	    public static final int sd_not_exist = 2131034120;
	    public static final int download_failed = 2131034121;
	}
}
