/*
 * Downloads files through the Android DownloadManager, copies each finished file to a
 * caller-chosen path and reports the outcome to an optional delegate. The constructor sets up
 * shared static state once: the map of pending downloads, the DownloadManagerPro wrapper and a
 * completion receiver. downloadFileFromURL enqueues a request and stores a qlaConnContainer under
 * the system download id. When the completion broadcast arrives, the receiver finds that
 * container, copies the file and calls qlaFDEnded with 0 or KQLIB_ERR_UNDEFINED. A downloader must
 * be constructed while a context is available before downloadFileFromURL can enqueue anything.
 */
package com.meltetra.qlibads;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.meltetra.qlibads.util.DownloadManagerPro;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class qlaFileDownloader {

    /**
     * Process-wide counter starting at 0; each container takes the next value as its qCONID, which
     * appears only in log lines.
     */
    static private long ___Identifier;
    /**
     * Shared by all instances and by the receiver. It stays null until a constructor obtains the
     * system DownloadManager, and downloadFileFromURL refuses to run while it is null.
     */
    static private DownloadManagerPro varDm = null;


    public interface qlaFileDownloaderDelegate {
        public void qlaFDEnded(int statusCode, int connId);
    }

    /**
     * Bookkeeping for one download. toDirectory holds the full destination file path, directory
     * plus file name, as built in downloadFileFromURL, and connId is the caller's id echoed back
     * to the delegate. Being a non-static inner class, it needs an enclosing instance.
     */
    protected class qlaConnContainer {

        String toDirectory = null;
        int connId = -1;
        long qCONID = -1;

        qlaFileDownloaderDelegate delegate = null;

        qlaConnContainer(String withToDirectory, int withConnId, qlaFileDownloaderDelegate withDelegate) {

            toDirectory = withToDirectory;
            connId = withConnId;
            delegate = withDelegate; //can be null

            qCONID = ___Identifier++;

        }
    }

    /**
     * Pending downloads, keyed by the id that DownloadManager.enqueue returned;
     * downloadFileFromURL adds entries and getContainer removes them once a download succeeds.
     */
    static private Map<Long, qlaConnContainer> varConnectionsData = null;



    public qlaFileDownloader()
    {
        if(varConnectionsData == null) {

            varConnectionsData = new HashMap<Long, qlaConnContainer>();
        }

        if(varConnectionsData == null) {

            qlaUtils.ELog("Init error");
            return;
        }

        Context ctxt = qlaUtils.smGetContext();
        if(ctxt == null) {

            qlaUtils.ELog("Invalid return of smGetContext();");
            return;
        }

        // Only the constructor call that first creates varDm registers the receiver; if the system
        // service is missing, varDm stays null and a later construction tries again. The receiver
        // is built inside that first instance, so its copyToFile handles every later download.
        if(varDm == null)
        {
            DownloadManager systemDownloadManager = (DownloadManager) ctxt.getSystemService(Context.DOWNLOAD_SERVICE);
            if(systemDownloadManager == null) {

                qlaUtils.DLog("Invalid DownloadManager");
                return;
            }

            varDm = new DownloadManagerPro(systemDownloadManager);

            BroadcastReceiver dlreceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        String fromURL = varDm.getUri(downloadId);
                        if(fromURL == null)
                            fromURL = "";

                        qlaUtils.DLog("Received response (from:%s) (sysId:%d)", fromURL, downloadId);

                        // Only STATUS_SUCCESSFUL counts as success; any other status is reported
                        // to the delegate as KQLIB_ERR_UNDEFINED.
                        if(DownloadManager.STATUS_SUCCESSFUL == varDm.getStatusById(downloadId))
                        {
                            qlaConnContainer connCont = null;
                            // getContainer removes the entry, so a repeated broadcast for the same
                            // id finds nothing and is only logged.
                            if(varConnectionsData != null)
                                connCont = getContainer(downloadId);

                            if(connCont == null) {

                                qlaUtils.DLog("Invalid qlacc from:%s (sysId:%d)", fromURL, downloadId);
                                return;
                            }

                            String localFilePath = varDm.getFileName(downloadId);
                            if(null == localFilePath)
                            {
                                qlaUtils.DLog("Download %d (from:%s) error:Invalid output file (sysId:%d) (qCONID:%d)", connCont.connId, fromURL, downloadId, connCont.qCONID);
                                return;
                            }

                            // The downloaded file is read fully into memory and then rewritten to
                            // the container's path; an unreadable or empty file is logged and the
                            // delegate is not called.
                            byte[] finaldata = qlaUtils.smReadBytesFromFile(localFilePath);

                            int filesize = 0;
                            if(finaldata != null)
                                filesize = finaldata.length;

                            if(0 == filesize) {

                                qlaUtils.DLog("Download %d (from:%s) error:Invalid output file size (sysId:%d) (qCONID:%d)", connCont.connId, fromURL, downloadId, connCont.qCONID);
                                return;
                            }

                            if(qlaFileDownloader.this.copyToFile(finaldata, connCont.toDirectory))
                            {
                                String md5original = null;
                                // Both files are hashed only in debug mode, for the log line;
                                // otherwise "-1" is logged in place of each hash.
                                if(qlaUtils.smGetQlaIsDebug())
                                    md5original = qlaCripto.smMd5FromFile(localFilePath);

                                if(md5original == null)
                                    md5original = "-1";

                                String md5targetFile = null;
                                if (qlaUtils.smGetQlaIsDebug())
                                    md5targetFile = qlaCripto.smMd5FromFile(connCont.toDirectory);

                                if(md5targetFile == null )
                                    md5targetFile = "-1";

                                qlaUtils.DLog("Download success (from:%s) download #:%s saved #:%s (qCONID:%d)", fromURL, md5original, md5targetFile, connCont.qCONID);

                                // Status 0 is KQLIB_OK; a failed copy, on the else branch, is only
                                // logged and the delegate is not told.
                                if(connCont.delegate != null)
                                    connCont.delegate.qlaFDEnded(0, connCont.connId);

                            }else
                            {
                                qlaUtils.DLog("Download %d (from:%s) error:I can't copy the downloaded file (sysId:%d) (qCONID:%d)", connCont.connId, fromURL, downloadId, connCont.qCONID);
                            }

                        }else
                        {
                            // On this branch the entry is read with get, so it stays in
                            // varConnectionsData.
                            qlaConnContainer connCont = varConnectionsData.get(downloadId);

                            if(connCont == null) {

                                qlaUtils.DLog("Invalid qlacc from:%s (sysId:%d)", fromURL, downloadId);
                                return;
                            }


                            qlaUtils.DLog("Download %d (from:%s) error:%s (sysId:%d) (qCONID:%d)", connCont.connId, fromURL, varDm.getErrorMessage(downloadId), downloadId, connCont.qCONID);

                            varDm.getErrorCode(downloadId);

                            if(connCont.delegate != null)
                                connCont.delegate.qlaFDEnded(qlaErrorCodes.KQLIB_ERR_UNDEFINED, connCont.connId);
                        }

                        // Removing a completed download from DownloadManager also deletes its
                        // file, which is why the data is copied out first; the early returns above
                        // skip this removal.
                        varDm.getDownloadManager().remove(downloadId);
                    }
                }
            };

            ctxt.registerReceiver(dlreceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        }
    }

    /**
     * Returns KQLIB_OK once the request is enqueued, -1 for a null URL or directory, or another
     * negative qlaErrorCodes value. The transfer's own outcome arrives later through callBack.
     */
    public int downloadFileFromURL(String fromURL, String toDirectory, int connId, qlaFileDownloaderDelegate callBack) {

        if(null == fromURL) {

            qlaUtils.DLog("Missing input URL");
            return -1;
        }

        if(null == toDirectory) {

            qlaUtils.DLog("Missing input diretory");
            return -1;
        }


        // The destination directory is created up front, so a failure shows as KQLIB_ERR_BAD_INIT
        // before any download starts.
        if(!qlaUtils.smCheckIfFileExistsAtPath(toDirectory)) // The diretory doesn't exists, let's create it
        {
            boolean createdDir = qlaUtils.smCreateDirectory(toDirectory);
            if(!createdDir)
            {
                qlaUtils.DLog("I can' create the destination folder");
                return qlaErrorCodes.KQLIB_ERR_BAD_INIT;
            }
        }

        if(callBack == null) {

            qlaUtils.DLog("WARNING - CONNECTION DELEGATE IS NULL, IS IT RIGHT?");
        }

        if(varDm == null) {

            qlaUtils.DLog("Invalid DownloadManager");
            return qlaErrorCodes.KQLIB_ERR_INVALID_PARAM;
        }

        Uri Download_Uri = Uri.parse(fromURL);
        if(Download_Uri == null) {

            qlaUtils.DLog("Invalid URI");
            return qlaErrorCodes.KQLIB_ERR_INVALID_PARAM;
        }

        String filename = FilenameUtils.getName(fromURL);
        if(filename == null) {

            qlaUtils.DLog("Invalid file name");
            return qlaErrorCodes.KQLIB_ERR_SAVING_FILE;
        }

        // One trailing slash is dropped so the join below does not double it: "/data/ads/" plus
        // "banner.png" gives "/data/ads/banner.png".
        if((toDirectory.substring(toDirectory.length() -1)).compareTo("/") == 0)
            toDirectory = toDirectory.substring(0, toDirectory.length() -1);

        Context ctxt = qlaUtils.smGetContext();
        if(ctxt == null) {

            qlaUtils.ELog("Invalid return of smGetContext();");
            return qlaErrorCodes.KQLIB_ERR_INVALID_PARAM;
        }

        qlaConnContainer connData = new qlaConnContainer(toDirectory +"/"+ filename, connId, callBack);
        // The request sets no destination, so DownloadManager chooses where the file lands; the
        // receiver finds it through varDm.getFileName and copies it to the container's path.
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(true);
        request.setVisibleInDownloadsUi(false);
        request.setMimeType("application/octet-stream");

        long lastId = varDm.getDownloadManager().enqueue(request);
        // The key is the system id, which is the same id the completion broadcast carries back.
        varConnectionsData.put(lastId, connData);

        qlaUtils.DLog("I'll make a request of %s (sysId:%d) (connId:%d) (qCONID:%d)", fromURL, lastId, connId, connData.qCONID);

        return qlaErrorCodes.KQLIB_OK;
    }

    /**
     * Writes inputData to toFilePath, creating its directory if needed, and returns true only when
     * the file exists afterwards; an existing file is truncated and overwritten.
     */
    protected boolean copyToFile(byte[] inputData, String toFilePath)
    {
        if(null == inputData) {

            qlaUtils.DLog("Invalid input parameter");
            return false;
        }

        if(0 == inputData.length) {

            qlaUtils.DLog("Invalid input parameter");
            return false;
        }

        if(null == toFilePath) {

            qlaUtils.DLog("Invalid input parameter");
            return false;
        }

        // getFullPath keeps the trailing separator and getName takes the rest:
        // "/data/ads/banner.png" gives "/data/ads/" and "banner.png".
        String pathToFile = FilenameUtils.getFullPath(toFilePath);
        String filename = FilenameUtils.getName(toFilePath);

        if(pathToFile == null) {

            qlaUtils.DLog("Invalid file path");
            return false;
        }

        if(filename == null) {

            qlaUtils.DLog("Invalid file name");
            return false;
        }

        if(!qlaUtils.smCheckIfFileExistsAtPath(pathToFile)) // The diretory doesn't exists, let's create it
        {
            boolean createdDir = qlaUtils.smCreateDirectory(pathToFile);
            if(!createdDir)
            {
                qlaUtils.DLog("I can' create the destination folder");
                return false;
            }
        }

        File uncompressDirFile = new File(pathToFile, filename);

        try {

            uncompressDirFile.createNewFile();
            FileOutputStream dest = new FileOutputStream(uncompressDirFile);

            // Bytes are written one at a time, and closing dataOut in the finally block also
            // closes dest.
            DataOutputStream dataOut = new DataOutputStream(dest);
            try {
                for (int i = 0; i < inputData.length; i++) {
                    dataOut.writeByte(inputData[i]);
                }
            } finally {
                // Closed also when a write fails.
                dataOut.close();
            }
            dest.flush();
            dest.close();

        } catch (IOException e) {
            qlaUtils.DLog("IOException: %s", e.getLocalizedMessage());
            return false;
        }

        boolean fileWrote = qlaUtils.smCheckIfFileExistsAtPath(toFilePath);
        if(!fileWrote) {

            qlaUtils.DLog("I can't write in destination folder!");
            return false;
        }

        return true;
    }

    /**
     * Finds the container for a system download id and removes it from the map, so each id can be
     * claimed once; returns null when the id is absent.
     */
    protected qlaConnContainer getContainer(long sysDId)
    {
        if(varConnectionsData == null) {

            qlaUtils.DLog("Invalid internal parameter");
            return null;
        }

        Map.Entry<Long, qlaConnContainer> ent = null;
        for (Map.Entry<Long, qlaConnContainer> entry : varConnectionsData.entrySet()) {

            if(entry.getKey() != sysDId)
                continue;

            ent = entry;
            break;
        }

        if(ent == null)
            return null;

        // The entry is removed after the loop has ended, so the map is not changed mid-iteration,
        // which would throw ConcurrentModificationException.
        varConnectionsData.remove(ent.getKey());

        return ent.getValue();
    }

}
