/*
 * Holds the logged-in user's name, login type, id, email, two tokens and package name. Each field
 * is set and read one at a time with no checks, so any field never set stays null.
 */
package com.selrifen.v5.model;

/**
 * The logged-in user as handed to the game.
 */
public class GMOUserLoginResult {
    private String userName;
    private String loginType;
    private String userId;
    private String email;
    /**
     * verifyToken and accessToken are separate fields, and nothing here links one to the other or
     * derives one from the other.
     */
    private String verifyToken;
    private String accessToken;
    private String packageName;

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getLoginType() { return loginType; }
    public void setLoginType(String loginType) { this.loginType = loginType; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getVerifyToken() { return verifyToken; }
    public void setVerifyToken(String verifyToken) { this.verifyToken = verifyToken; }
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
}
