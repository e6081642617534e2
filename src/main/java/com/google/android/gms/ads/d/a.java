/*
 * Holds seven public int constants, s1 to s7, set in a static initializer to consecutive values;
 * the classes declare no methods, so these constants are only read.
 */
package com.google.android.gms.ads.d;

public final class a {

    public static final class a_2 {
        public static final int s1;
        public static final int s2;
        public static final int s3;
        public static final int s4;
        public static final int s5;
        public static final int s6;
        public static final int s7;

        static {
            s1 = 2131558569;
            s2 = 2131558570;
            s3 = 2131558571;
            s4 = 2131558572;
            s5 = 2131558573;
            s6 = 2131558574;
            s7 = 2131558575;
        }
    }

}
