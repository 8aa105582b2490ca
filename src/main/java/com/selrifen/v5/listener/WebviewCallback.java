package com.selrifen.v5.listener;

/**
 * Told when the content of a web view is clicked.
 */
public interface WebviewCallback {
    void onClickFullscreen(Boolean isFullscreen);
}
