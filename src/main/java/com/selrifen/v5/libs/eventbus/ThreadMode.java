package com.selrifen.v5.libs.eventbus;

/** The thread a subscriber method is called on. */
public enum ThreadMode {
    /** The main thread: at once when posted there, otherwise through the main looper. */
    MAIN
}
