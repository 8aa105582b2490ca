// Stand-in for the Facebook SDK's LoginManager (Facebook sign-in is not rebuilt). A login answers
// "cancelled"; only a test's own call to answerNextLoginWithToken makes the next one succeed.
package com.facebook.login;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public final class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;
    private String nextToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        String token = nextToken;
        nextToken = null;
        if (callback == null) {
            return;
        }
        if (token == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new LoginResult(new AccessToken(token)));
        }
    }

    /** For tests: the next login succeeds with this token. */
    public void answerNextLoginWithToken(String token) {
        nextToken = token;
    }
}
