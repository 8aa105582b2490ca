/*
 * Wraps one system download job and tracks it by the id the system returns. A new download goes
 * through create, then the optional network and header setters on its request, then start, which
 * also makes the manager that checkstatus and remove query. recreate instead rebuilds the object
 * from a known id with no request, so only the query side works. The caller polls checkstatus and
 * reads getStatus, whose value stops changing once it leaves 0.
 */
package com.tortatix.zhuxian.backgrounddownload;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import java.io.File;

/**
 * One download run by the system DownloadManager into the config's temporary file. When it has
 * finished, checkstatus moves the file to the destination path. Status: 0 still downloading,
 * 1 done, -1 failed or gone.
 */
public class BackgroundDownload {
    private final BackgroundDownloadConfig config;
    /**
     * Built only by create; an instance from recreate keeps it null, so the setters belong between
     * create and start.
     */
    private DownloadManager.Request request;
    private DownloadManager manager;
    /**
     * Stays -1 until start or recreate supplies the system id.
     */
    private long id = -1;
    private int status = 0;

    private BackgroundDownload(BackgroundDownloadConfig config) {
        this.config = config;
    }

    public static BackgroundDownload create(BackgroundDownloadConfig config, String title, String description) {
        BackgroundDownload download = new BackgroundDownload(config);
        download.request = new DownloadManager.Request(config.getDownloadUri())
                .setDestinationUri(config.getTempUri())
                .setTitle(title)
                .setDescription(description);
        return download;
    }

    /** The download the system knows under this id, or null when it knows none. */
    public static BackgroundDownload recreate(Context context, long id, BackgroundDownloadConfig config) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The cursor is closed here; an empty result means the system has no row for this id, so
        // there is nothing to attach to.
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
        }
        BackgroundDownload download = new BackgroundDownload(config);
        download.manager = manager;
        download.id = id;
        return download;
    }

    public void setAllowMetered(boolean allow) {
        request.setAllowedOverMetered(allow);
    }

    public void setAllowRoaming(boolean allow) {
        request.setAllowedOverRoaming(allow);
    }

    public void addRequestHeader(String name, String value) {
        request.addRequestHeader(name, value);
    }

    public long start(Activity activity) {
        manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Clears anything an earlier run left at the temp path before the system writes there; a
        // failed delete is ignored.
        new File(config.getTempPath()).delete();
        id = manager.enqueue(request);
        return id;
    }

    /** Asks the system how the download stands; a finished one is moved to its destination. */
    public void checkstatus() {
        if (status != 0) {
            return;
        }
        // Preset to failed, so a missing row counts as a lost download and ends with status -1.
        int systemStatus = DownloadManager.STATUS_FAILED;
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor != null && cursor.moveToFirst()) {
                systemStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        }
        if (systemStatus == DownloadManager.STATUS_SUCCESSFUL) {
            File dest = new File(config.getDestPath());
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            // Any old file at the destination is removed first; renameTo returning false, for
            // example across file systems, ends with -1 and leaves the temp file where it was.
            dest.delete();
            status = new File(config.getTempPath()).renameTo(dest) ? 1 : -1;
        } else if (systemStatus == DownloadManager.STATUS_FAILED) {
            status = -1;
        }
    }

    public int getStatus() {
        return status;
    }

    public long getId() {
        return id;
    }

    public BackgroundDownloadConfig getConfig() {
        return config;
    }

    public void remove() {
        manager.remove(id);
        status = -1;
    }
}
