package com.amazon.autopairservice;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int enable_autopair=0x7f060000;
    }
    public static final class color {
        public static final int lost_remote=0x7f040000;
    }
    public static final class drawable {
        public static final int bg_ftv=0x7f020000;
        public static final int ic_remote_136dp_default=0x7f020001;
    }
    public static final class id {
        public static final int lost_remote_layout_ui=0x7f080000;
        public static final int welcome_troubleshoot_line1=0x7f080002;
        public static final int welcome_troubleshoot_line2=0x7f080003;
        public static final int welcome_troubleshoot_line3=0x7f080004;
        public static final int welcome_troubleshoot_line4=0x7f080005;
        public static final int welcome_troubleshoot_line5=0x7f080006;
        public static final int welcome_troubleshoot_line6=0x7f080007;
        public static final int welcome_troubleshoot_title=0x7f080001;
    }
    public static final class layout {
        public static final int lost_remote_layout=0x7f030000;
        public static final int lost_remote_strings=0x7f030001;
    }
    public static final class string {
        public static final int autopair_service_arcus_app_id=0x7f050000;
        public static final int autopair_service_arcus_app_id_for_smp=0x7f050001;
        public static final int ok=0x7f050002;
        public static final int welcome_troubleshoot_line1=0x7f050004;
        public static final int welcome_troubleshoot_line2=0x7f050005;
        public static final int welcome_troubleshoot_line3=0x7f050006;
        public static final int welcome_troubleshoot_line4=0x7f050007;
        public static final int welcome_troubleshoot_line5=0x7f050008;
        public static final int welcome_troubleshoot_line6=0x7f050009;
        public static final int welcome_troubleshoot_title=0x7f050003;
    }
    public static final class style {
        public static final int AutoPairBody=0x7f070001;
        public static final int AutoPairTitle=0x7f070000;
    }
}
