package com.galnetra.sousei;

public final class R {
    public static final class drawable {
        public static final int app_banner=0x7f020000;
        public static final int app_icon=0x7f020001;
        public static final int icon_notification=0x7f020002;
        public static final int icon_notification_alpha=0x7f020003;
        public static final int icon_notification_l=0x7f020004;
        public static final int indicator_01=0x7f020005;
        public static final int indicator_02=0x7f020006;
        public static final int indicator_03=0x7f020007;
        public static final int indicator_04=0x7f020008;
        public static final int indicator_05=0x7f020009;
        public static final int indicator_06=0x7f02000a;
        public static final int indicator_07=0x7f02000b;
        public static final int indicator_08=0x7f02000c;
        public static final int indicator_09=0x7f02000d;
        public static final int indicator_10=0x7f02000e;
        public static final int indicator_11=0x7f02000f;
        public static final int indicator_12=0x7f020010;
        public static final int transparent=0x7f020011;
        public static final int voice_playing=0x7f020012;
    }
    public static final class id {
        public static final int ImageView02=0x7f080000;
        public static final int imageButton2=0x7f080001;
    }
    public static final class layout {
        public static final int sousei=0x7f030000;
    }
    public static final class anim {
        public static final int loading=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
    }
    public static final class attr {
    }
    public static final class style {
        public static final int UnityThemeSelector=0x7f050000;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f060000;
    }
}
