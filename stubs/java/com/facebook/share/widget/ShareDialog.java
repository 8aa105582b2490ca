// Stand-in for the Facebook SDK's ShareDialog (sharing is not rebuilt). Showing content answers
// "cancelled" and prints a line saying so; only a test's own call to answerNextShareWithPostId
// makes the next share succeed. The last content shown is kept for tests to read.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public final class ShareDialog {
    private static String nextPostId;
    private static ShareContent lastShown;

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return contentType != null;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) {
        String postId;
        synchronized (ShareDialog.class) {
            lastShown = content;
            postId = nextPostId;
            nextPostId = null;
        }
        System.out.println("ShareDialog.show " + content.getClass().getSimpleName() + (postId == null ? ": cancelled" : ": posted " + postId));
        if (callback == null) {
            return;
        }
        if (postId == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new Sharer.Result(postId));
        }
    }

    /** For tests: the next share succeeds with this post id. */
    public static synchronized void answerNextShareWithPostId(String postId) {
        nextPostId = postId;
    }

    /** For tests: the content the last dialog showed. */
    public static synchronized ShareContent getLastShown() {
        return lastShown;
    }
}
