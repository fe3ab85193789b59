/*
 * Every getter ends in getString, which runs a new query filtered by id on each call and closes
 * its cursor afterwards. getInt parses that text, and getErrorMessage turns the reason code into a
 * short English phrase. Because status and reason come from separate queries, they can describe
 * different moments of a download that is still running.
 */
package com.meltetra.qlibads.util;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads one download's columns from the system DownloadManager's query cursor. A download that
 * the manager no longer knows gives null, or -1 for the numeric columns.
 */
public class DownloadManagerPro {

    private final DownloadManager downloadManager;

    public DownloadManagerPro(DownloadManager downloadManager){
        this.downloadManager = downloadManager;
    }

    public DownloadManager getDownloadManager(){
        return this.downloadManager;
    }

    public String getUri(long downloadId){
        return getString(downloadId, DownloadManager.COLUMN_URI);
    }

    public int getStatusById(long downloadId){
        return getInt(downloadId, DownloadManager.COLUMN_STATUS);
    }

    /**
     * The local path of the downloaded file, taken from its local URI.
     */
    public String getFileName(long downloadId){
        String localUri = getString(downloadId, DownloadManager.COLUMN_LOCAL_URI);
        // Uri.getPath drops the scheme, so a file URI comes back as a plain file-system path.
        return (localUri == null) ? null : Uri.parse(localUri).getPath();
    }

    public int getErrorCode(long downloadId){
        return getInt(downloadId, DownloadManager.COLUMN_REASON);
    }

    public String getErrorMessage(long downloadId){
        int reason = getErrorCode(downloadId);
        // Only the listed ERROR_ constants have phrases; any other value, including paused-reason
        // codes or -1 for an unknown download, falls to the default, e.g. -1 gives "Error -1".
        switch (reason){
            case DownloadManager.ERROR_CANNOT_RESUME: return "Cannot resume";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND: return "Device not found";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS: return "File already exists";
            case DownloadManager.ERROR_FILE_ERROR: return "File error";
            case DownloadManager.ERROR_HTTP_DATA_ERROR: return "HTTP data error";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE: return "Insufficient space";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS: return "Too many redirects";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: return "Unhandled HTTP code";
            default: return "Error " + reason;
        }
    }

    private String getString(long downloadId, String column){
        Cursor cursor = this.downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        // A null cursor is treated like a download the manager does not know.
        if (cursor == null)return null;
        try {
            // moveToFirst is false when no row matches the id, which gives null; only the first
            // row is read, and the finally block closes the cursor on every path, including when
            // the column lookup throws.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        } finally {
            cursor.close();
        }
    }

    private int getInt(long downloadId, String column){
        String value = getString(downloadId, column);
        // Text that is not a number makes parseInt throw NumberFormatException instead of
        // returning -1.
        return (value == null) ? -1 : Integer.parseInt(value);
    }
}
