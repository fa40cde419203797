package com.bravenix.applib;

public final class R {
    public static final class style {
    	public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class string {
    	public static final int share_cancel=0x7f070003;
        public static final int share_failure=0x7f070002;
        public static final int share_success=0x7f070001;
        public static final int app_name=0x7f070000;
    }
    public static final class drawable {
    	public static final int ic_launcher=0x7f0200ac;
    }
    public static final class color {
    	public static final int white=0x7f060000;
    }
}
