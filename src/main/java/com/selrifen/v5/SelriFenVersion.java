/*
 * Holds the SDK build version as a constant, which Java inlines into callers at compile time.
 */
package com.selrifen.v5;

public class SelriFenVersion {

    public static final String BUILD = "6.2.1";

}
