package com.fennenia.framework;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int cp_banner_app_kkids=0x7f020000;
        public static final int cp_cross_promo_div=0x7f020001;
        public static final int cp_cross_promo_kill=0x7f020002;
        public static final int cp_topbar__2x=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int waiting_screen=0x7f020005;
    } 

    public static final class layout {
        private layout() {}

        public static final int video_view=0x7f040001;
        public static final int web_view=0x7f040002;
    } 

    public static final class string {
        private string() {}

        public static final int app_name=0x7f070001;
    } 

    public static final class style {
        private style() {}

        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    } 

    public static final class id {
        private id() {}

        public static final int videoView=0x7f030001;
        public static final int webView=0x7f030002;
        public static final int webViewKill=0x7f030003;
        public static final int webViewRoot=0x7f030004;
        public static final int webViewTitle=0x7f030005;
    } 
}
