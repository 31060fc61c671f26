package com.zalrevio.push_oppo;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 0x7f100037;
        public static final int system_default_channel = 0x7f100091;

        private string() {
        }
    }
}
