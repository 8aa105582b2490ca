/*
 * Once parsed, only is_read can change, since it is the only field with a setter, so a row's read
 * state can be updated in place.
 */
package com.selrifen.v5.model;

/**
 * One inbox message (Gson, field names are the server's keys).
 */
public class InboxMessage {
    private String id;
    private String title;
    private String content;
    private String created_at;
    private boolean is_read;

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getCreated_at() { return created_at; }
    public boolean getIs_read() { return is_read; }
    public void setIs_read(boolean is_read) { this.is_read = is_read; }
}
