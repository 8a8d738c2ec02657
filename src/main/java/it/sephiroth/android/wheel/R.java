package it.sephiroth.android.wheel;

public final class R {
    public static final class attr {
        public static final int bigIndicatorColor = 2130772245;
        public static final int bigTicks = 2130772243;
        public static final int numRotations = 2130772241;
        public static final int smallIndicatorColor = 2130772246;
        public static final int smallTicks = 2130772242;
        public static final int ticks = 2130772240;
        public static final int valueIndicatorColor = 2130772244;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837768;
        public static final int line_light_bak = 2130837775;
        public static final int line_light_org = 2130837776;
        public static final int wheel_radio_background = 2130837818;
    }
    public static final class string {
        public static final int app_name = 2131165232;
    }
    public static final class styleable {
        public static final int[] Wheel = {
            2130772240, 2130772241
        };
        public static final int WheelRadio_bigIndicatorColor = 3;
        public static final int WheelRadio_bigTicks = 1;
        public static final int WheelRadio_smallIndicatorColor = 4;
        public static final int WheelRadio_smallTicks = 0;
        public static final int WheelRadio_valueIndicatorColor = 2;
        public static final int[] WheelRadio = {
            2130772242, 2130772243, 2130772244, 2130772245, 2130772246
        };
        public static final int Wheel_numRotations = 1;
        public static final int Wheel_ticks = 0;
    }
}
