package com.selrifen.v5.listener;

import com.selrifen.v5.model.InboxMessage;

import java.util.ArrayList;

/**
 * Check box changes in the inbox list; checked is the list of rows checked now.
 */
public interface OnCheckedChangeListener {
    void onCheckedChanged(boolean isChecked, int position, ArrayList<InboxMessage> checked);

    void onCheckOrUncheckAll(boolean isChecked, int position, ArrayList<InboxMessage> checked);
}
