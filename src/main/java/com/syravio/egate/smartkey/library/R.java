package com.syravio.egate.smartkey.library;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int nfc_aid_description = 0x7f100064;
        public static final int nfc_service_description = 0x7f100065;

        private string() {
        }
    }

    public static final class xml {
        public static final int apdu_service = 0x7f130000;

        private xml() {
        }
    }
}
