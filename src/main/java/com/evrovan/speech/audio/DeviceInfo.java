package com.evrovan.speech.audio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The network a session uploads over, from the active network's type and mobile subtype.
 */
public class DeviceInfo {
    private final ConnectivityManager connectivityManager;

    public DeviceInfo(TelephonyManager telephonyManager, ConnectivityManager connectivityManager, Context context) {
        this.connectivityManager = connectivityManager;
    }

    public static boolean isNetworkConnected(ConnectivityManager connectivityManager) {
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** "wifi", "2g", "3g", "4g", "5g", or "unknown" (also when not connected). */
    public String getNetworkType() {
        if (!isNetworkConnected(connectivityManager)) {
            return "unknown";
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case 20: // TelephonyManager.NETWORK_TYPE_NR (API 29)
                return "5g";
            default:
                return "unknown";
        }
    }

    /** The active network's type name in lower case ("wifi", "mobile"), or "" when there is none. */
    public String getNetworkTypeName() {
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName().toLowerCase(Locale.US);
    }

    /** The vad timeout code for a network type (see RecognitionSession.setVadTimeout): faster, shorter. */
    public int getVadTimeout(String networkType) {
        switch (networkType) {
            case "wifi":
                return 0;
            case "4g":
            case "5g":
                return 2;
            case "3g":
                return 3;
            default:
                return 1;
        }
    }

    /** 1 on WiFi, 2 on another connected network, 0 when not connected. */
    public int getNetworkState() {
        if (!isNetworkConnected(connectivityManager)) {
            return 0;
        }
        return "wifi".equals(getNetworkType()) ? 1 : 2;
    }

    /** Wideband (3) on WiFi, 4G and 5G, narrowband (2) on slower networks. */
    public int getAudioType() {
        String type = getNetworkType();
        return type.equals("wifi") || type.equals("4g") || type.equals("5g") ? 3 : 2;
    }
}
