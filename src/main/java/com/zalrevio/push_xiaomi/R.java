package com.zalrevio.push_xiaomi;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131755063;

        private string() {
        }
    }

    public static final class style {
        public static final int PermissionDialog = 2131820787;

        private style() {
        }
    }
}
