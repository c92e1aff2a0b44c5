package com.brivonor.faceattendance;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int white = 0x7f05006c;       // @color/white
        public static int black = 0x7f050021;       // @color/black
        public static int purple_200 = 0x7f050057;
        public static int purple_500 = 0x7f050058;
        public static int purple_700 = 0x7f050059;
        public static int teal_200 = 0x7f050066;
        public static int teal_700 = 0x7f050067;
    }

    public static final class drawable {
        private drawable() {}
        public static int logo = 0x7f070075;        // @drawable/logo
        public static int ic_launcher_background = 0x7f070073; // @drawable/ic_launcher_background
        public static int ic_launcher_foreground = 0x7f070074; // @drawable/ic_launcher_foreground
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;           // @mipmap/ic_launcher
        public static int ic_launcher_round = 0x7f0c0001;     // @mipmap/ic_launcher_round
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f100000;          // @xml/backup_rules
        public static int data_extraction_rules = 0x7f100001; // @xml/data_extraction_rules
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001e; // @string/app_name
    }

    public static final class style {
        private style() {}
        public static int Theme_BrivoNorFaceAttendance = 0x7f0e010e;
    }
}
