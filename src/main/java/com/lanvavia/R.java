package com.lanvavia;

public final class R {
    public static final class anim {
        public static final int alpha=0x7f040000;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int bg_intro=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int progress_horizontal=0x7f020002;
    }
    public static final class id {
        public static final int ivIntro=0x7f070004;
        public static final int ivPicture=0x7f070003;
        public static final int pro=0x7f070000;
        public static final int toggleButton1=0x7f070002;
        public static final int webView=0x7f070001;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_setting=0x7f030001;
        public static final int gcm_view=0x7f030002;
        public static final int intro=0x7f030003;
    }
    public static final class string {
        public static final int action_settings=0x7f060002;
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f060001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
