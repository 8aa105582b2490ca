// Stand-in for the Facebook SDK's CallbackManager (the SDK is not rebuilt). The stand-in's login
// and share answer at once, so no activity result ever belongs to Facebook.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
