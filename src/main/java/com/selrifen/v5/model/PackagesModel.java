package com.selrifen.v5.model;

/**
 * One package of the payment config; packageId is the store product id.
 */
public class PackagesModel {
    private String packageId;
    private String amount;
    private String name;
    private String image;

    public PackagesModel(String packageId, String amount, String name, String image) {
        this.packageId = packageId;
        this.amount = amount;
        this.name = name;
        this.image = image;
    }

    public String getPackageId() { return packageId; }
    public String getAmount() { return amount; }
    public String getName() { return name; }
    public String getImage() { return image; }
}
