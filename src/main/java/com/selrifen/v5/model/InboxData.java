package com.selrifen.v5.model;

import java.util.ArrayList;

/**
 * One page of the inbox list (Gson, field names are the server's keys).
 */
public class InboxData {
    private int total_unread;
    private ArrayList<InboxMessage> total_inbox = new ArrayList<>();

    public int getTotal_unread() { return total_unread; }
    public ArrayList<InboxMessage> getTotal_inbox() { return total_inbox; }
}
