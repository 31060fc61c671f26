package com.zalrevio.baidu_map_location;

public final class R {
    private R() {
    }

    public static final class string {

        public static final int app_name = 0x7f100037;

        private string() {
        }
    }
}
