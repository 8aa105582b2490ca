package com.selrifen.v5.ui.screen.dialog;

import android.os.Bundle;

/**
 * The storage warning: a message with an OK button that closes it.
 */
public class StorageDialogScreen extends DialogScreen {

    public static StorageDialogScreen NewInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        StorageDialogScreen fragment = new StorageDialogScreen();
        fragment.setArguments(args);
        return fragment;
    }
}
