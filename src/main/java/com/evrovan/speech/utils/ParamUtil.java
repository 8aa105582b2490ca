package com.evrovan.speech.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.evrovan.speech.audio.DeviceInfo;

public class ParamUtil {

    /** The operator code and the network type, e.g. "46000,4g". */
    public static String getNetworkIdentity(Context context, TelephonyManager telephonyManager,
                                            ConnectivityManager connectivityManager) {
        String operator = telephonyManager == null ? null : telephonyManager.getNetworkOperator();
        return (operator == null ? "" : operator) + ","
                + new DeviceInfo(telephonyManager, connectivityManager, context).getNetworkType();
    }

    /** The S-COOKIE plaintext: the network identity and the time it is sent. */
    public static String formatParams(String networkIdentity) {
        return "ni=" + (networkIdentity == null ? "" : networkIdentity) + "&ts=" + System.currentTimeMillis();
    }
}
