/*
 * Sends events to the Adjust SDK through static helpers: each builds an AdjustEvent from a
 * caller-supplied token, attaches partner parameters, and passes it to Adjust.trackEvent. Every
 * method sets a user_id parameter, taken from an argument or from the Bundle's user_id key. The
 * token alone identifies the event, so these helpers hold no event names of their own.
 */
package com.selrifen.v5.tracking;

import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

public class AdjustTracking {
    /**
     * The userName argument is sent under the user_id key.
     */
    public static void trackEvent(String token, String userName) {
        AdjustEvent adjustEvent = new AdjustEvent(token);
        adjustEvent.addPartnerParameter("user_id", userName);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Each value is read with Bundle.getString, so a missing key yields null for that parameter.
     */
    public static void trackPaymentSuccess(String token, Bundle params) {
        AdjustEvent adjustEvent = new AdjustEvent(token);
        adjustEvent.addPartnerParameter("user_id", params.getString("user_id"));
        adjustEvent.addPartnerParameter("package_id", params.getString("package_id"));
        adjustEvent.addPartnerParameter("package_name", params.getString("package_name"));
        adjustEvent.addPartnerParameter("partner_transaction_id", params.getString("partner_transaction_id"));
        Adjust.trackEvent(adjustEvent);
    }

    public static void trackPackageClick(String token, Bundle params) {
        AdjustEvent adjustEvent = new AdjustEvent(token);
        adjustEvent.addPartnerParameter("user_id", params.getString("user_id"));
        adjustEvent.addPartnerParameter("package_id", params.getString("package_id"));
        adjustEvent.addPartnerParameter("package_name", params.getString("package_name"));
        Adjust.trackEvent(adjustEvent);
    }

    public static void trackVipArchived(String token, Bundle params) {
        AdjustEvent adjustEvent = new AdjustEvent(token);
        adjustEvent.addPartnerParameter("user_id", params.getString("user_id"));
        adjustEvent.addPartnerParameter("vip_level", params.getString("vip_level"));
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * loginType travels as a login_type parameter on the token's event, not as the event name.
     */
    public static void trackLoginSuccess(String token, String loginType, String userId) {
        AdjustEvent adjustEvent = new AdjustEvent(token);
        adjustEvent.addPartnerParameter("user_id", userId);
        adjustEvent.addPartnerParameter("login_type", loginType);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Role and server fields come from the caller's Bundle rather than from stored preferences.
     */
    public static void trackCharacterCreated(String token, Bundle params) {
        AdjustEvent adjustEvent = new AdjustEvent(token);
        adjustEvent.addPartnerParameter("user_id", params.getString("user_id"));
        adjustEvent.addPartnerParameter("role_id", params.getString("role_id"));
        adjustEvent.addPartnerParameter("role_name", params.getString("role_name"));
        adjustEvent.addPartnerParameter("server_id", params.getString("server_id"));
        adjustEvent.addPartnerParameter("server_name", params.getString("server_name"));
        Adjust.trackEvent(adjustEvent);
    }


    public static void trackPopupEvents(String token, String value, String userId) {
        AdjustEvent adjustEvent = new AdjustEvent(token);
        adjustEvent.addPartnerParameter("user_id", userId);
        adjustEvent.addPartnerParameter("type", value);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * level arrives as a String and is passed on as is, with no number formatting.
     */
    public static void trackLevelUp(String token, String level, String userId) {
        AdjustEvent adjustEvent = new AdjustEvent(token);
        adjustEvent.addPartnerParameter("user_id", userId);
        adjustEvent.addPartnerParameter("level", level);
        Adjust.trackEvent(adjustEvent);
    }

    public static void trackJoinClan(String token, String clanName, String userId) {
        AdjustEvent adjustEvent = new AdjustEvent(token);
        adjustEvent.addPartnerParameter("user_id", userId);
        adjustEvent.addPartnerParameter("clan_name", clanName);
        Adjust.trackEvent(adjustEvent);
    }
}
