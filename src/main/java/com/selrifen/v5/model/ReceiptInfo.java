/*
 * Collects the account, role, server, store purchase and outcome values of one purchase through
 * setters; a reflective JSON writer such as Gson turns the private fields into keys of the same
 * names. Only orderId has a getter, so every other field is write-only from Java and leaves this
 * object only through serialization.
 */
package com.selrifen.v5.model;

/**
 * A purchase receipt as logged locally and to the CRM (Gson, field names are the JSON keys).
 */
public class ReceiptInfo {
    private String apiKey;
    private String userId;
    private String userName;
    private String sku;
    private String target;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    private String state;
    private String orderId;
    private String receipt;
    private String packageName;
    private String purchaseToken;
    private String signature;
    /**
     * errorCode is a primitive, so an unset code is written as 0 rather than left out; unset
     * String fields are null, and Gson skips null fields by default.
     */
    private int errorCode;
    private String message;

    public void setApiKey(String apiKey) { this.apiKey = apiKey; }
    public void setUserId(String userId) { this.userId = userId; }
    public void setUserName(String userName) { this.userName = userName; }
    public void setSku(String sku) { this.sku = sku; }
    public void setTarget(String target) { this.target = target; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public void setState(String state) { this.state = state; }
    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public void setReceipt(String receipt) { this.receipt = receipt; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public void setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; }
    public void setSignature(String signature) { this.signature = signature; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public void setMessage(String message) { this.message = message; }
}
