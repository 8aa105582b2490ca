// Stand-in for the Facebook SDK's ShareContent, the common type of what a ShareDialog shows
// (sharing is not rebuilt).
package com.facebook.share.model;

public abstract class ShareContent {
}
