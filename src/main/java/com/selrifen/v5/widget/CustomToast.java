package com.selrifen.v5.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * The SDK's toasts: the message in the middle of the screen, above the game.
 */
public class CustomToast {

    public static Toast makeText(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }
}
