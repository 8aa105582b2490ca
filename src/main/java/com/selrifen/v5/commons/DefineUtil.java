package com.selrifen.v5.commons;

/**
 * Module names (as the server's popups and menus give them) to the user centre's tabs:
 * 0 profile, 1 inbox, 2 news/events, 3 invite code, 4 support.
 */
public class DefineUtil {

    /** The user centre tab of a module; a module switched off in the settings opens the profile. */
    public static int positionModule(String moduleName, GamotaPreferencesHelper preferenceHelper) {
        switch (moduleName == null ? "" : moduleName) {
            case "inbox":
                return preferenceHelper.getFloatButtonInboxStatus() ? 1 : 0;
            case "news":
            case "event":
                return preferenceHelper.getFloatButtonNewsStatus() && preferenceHelper.getFloatButtonEventStatus() ? 2 : 0;
            case "ic":
            case "invite_code":
                return preferenceHelper.getFloatButtonInviteCodeStatus() ? 3 : 0;
            case "sp":
            case "support":
                return preferenceHelper.getFloatButtonSupportStatus() ? 4 : 0;
            default:
                return 0;
        }
    }

    /** The news/events page: 1 for events, else 0 (news). */
    public static int positionTabInfomation(String moduleName) {
        return "event".equals(moduleName) ? 1 : 0;
    }
}
