package com.syvozo.fmtaxi;

import android.content.Context;

public class Constants {

    /** Milliseconds between updates of the cars; login's "tfr" replaces it. */
    public static int itemsUpdateTimeout = 30000;

    /**
     * The text for a service error code. An unknown code gives a generic text with the code.
     */
    public static String getErrorText(int code, Context context) {
        switch (code) {
            case 1:
                return context.getString(R.string.error_session_unknown);
            case 2:
                return context.getString(R.string.error_user_key_unknown);
            case 3:
                return context.getString(R.string.error_wrong_sms_code);
            case 4:
                return context.getString(R.string.error_phone_number_used);
            case 24:
                return context.getString(R.string.error_order_in_progress);
            case 500:
                return context.getString(R.string.error_update_required);
            default:
                return context.getString(R.string.error_code, code);
        }
    }
}
