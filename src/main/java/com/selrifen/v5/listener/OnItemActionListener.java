package com.selrifen.v5.listener;

import android.view.View;

/**
 * Taps on a list row.
 */
public interface OnItemActionListener {
    void onItemClicked(int position, View view);

    void onItemLongClicked(int position, View view);
}
