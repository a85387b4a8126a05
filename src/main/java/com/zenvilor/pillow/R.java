package com.zenvilor.pillow;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int sounds=0x7f080000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f060001;
        public static final int red=0x7f060000;
    }
    public static final class drawable {
        public static final int button=0x7f020000;
        public static final int button2=0x7f020001;
        public static final int ic_alarm=0x7f020002;
        public static final int ic_alarm2=0x7f020003;
        public static final int ic_back=0x7f020004;
        public static final int ic_choose=0x7f020005;
        public static final int ic_current=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int ic_play=0x7f020008;
        public static final int ic_snooze=0x7f020009;
        public static final int ic_stop=0x7f02000a;
        public static final int ic_timer=0x7f02000b;
        public static final int ic_timer2=0x7f02000c;
        public static final int line=0x7f02000d;
        public static final int pillow=0x7f02000e;
        public static final int pillow1=0x7f02000f;
        public static final int pillow2=0x7f020010;
        public static final int pillow2_1=0x7f020011;
        public static final int pillow3=0x7f020012;
        public static final int pillow3_1=0x7f020013;
        public static final int semi_black=0x7f020014;
    }
    public static final class id {
        public static final int clock=0x7f0a0001;
        public static final int ic_alarm=0x7f0a0002;
        public static final int icon=0x7f0a0006;
        public static final int image=0x7f0a0000;
        public static final int my_preference=0x7f0a0007;
        public static final int mypreference_ampm=0x7f0a0004;
        public static final int mypreference_widget=0x7f0a0003;
        public static final int toptext=0x7f0a0005;
    }
    public static final class layout {
        public static final int choose_sound_list=0x7f030000;
        public static final int pillow_activity=0x7f030001;
        public static final int pillow_activity_land=0x7f030002;
        public static final int pillow_activity_testing=0x7f030003;
        public static final int preference_widget_mypreference=0x7f030004;
        public static final int row=0x7f030005;
    }
    public static final class raw {
        public static final int birds_stream=0x7f050000;
        public static final int lapping_waves=0x7f050001;
        public static final int park_train=0x7f050002;
        public static final int waterfall1=0x7f050003;
        public static final int wind_trees=0x7f050004;
    }
    public static final class string {
        public static final int back=0x7f070003;
        public static final int choose=0x7f070008;
        public static final int clear=0x7f070004;
        public static final int main_no_items=0x7f070009;
        public static final int pillow_str=0x7f070002;
        public static final int play=0x7f070005;
        public static final int pref_alarm=0x7f070001;
        public static final int pref_graphics=0x7f07000e;
        public static final int pref_squish=0x7f07000f;
        public static final int pref_squish_summary=0x7f070010;
        public static final int pref_time=0x7f07000b;
        public static final int pref_timer=0x7f070000;
        public static final int settings=0x7f07000a;
        public static final int stop_play=0x7f070006;
        public static final int summary_my_preference=0x7f07000d;
        public static final int title_my_preference=0x7f07000c;
        public static final int version=0x7f070007;
    }
    public static final class style {
        public static final int ActionButton=0x7f090000;
        public static final int TextAppearance=0x7f090001;
        public static final int TextAppearance_ActionButton=0x7f090002;
    }
    public static final class xml {
        public static final int advanced_preferences=0x7f040000;
    }
}
