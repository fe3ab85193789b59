package com.meltetra.qlibads;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FilenameUtils;

//@formatter:off
/**
 This is a version of qlaFileDownloader that uses java.net._ blocks
 */
public class qlaFileDownloader2 extends qlaFileDownloader {
    @Override
    /**
     * Download a file from input URL
     * @param inputURL - a string with an input URL of the file to download
     * @param toDirectory - a string with the destination folder
     * @param connId - a connection ID that will be pass to the delegates "void qlaFDEnded(int errCode, int qfdConnId);" method
     * @param connDelegate - a delegate to notify when the operation has finished or if any error happens
     * @return
     * <div>If the download has been started</div>  (int) errCode --> 0
     * <div>If inputURL or toDirectory is NULL</div>  (int) errCode --> -1
     * <div>If the destination folder doesn't exists and I can't create it</div>  (int) errCode --> -2
     * <div>If the input filename can't be parsed</div> (int) errCode --> -4
     */
    public int downloadFileFromURL(String inputURL, String toDirectory, int connId, final qlaFileDownloaderDelegate connDelegate){
        // A null forced name makes the other overload keep the file name taken from the URL.
        return this.downloadFileFromURL(inputURL, toDirectory, null, connId, connDelegate);
    }

    /**
     * Download a file from input URL and save to the specified folder
     * @param inputURL - a string with an input URL of the file to download
     * @param toDirectory - a string with the destination folder
     * @param forceThisFileName - a string with a file name that will be used
     * @param connId - a connection ID that will be pass to the delegates "void qlaFDEnded(int errCode, int qfdConnId);" method
     * @param connDelegate - a delegate to notify when the operation has finished or if any error happens
     * @return
     * <div>If the download has been started</div>  (int) errCode --> 0
     * <div>If inputURL or toDirectory is NULL</div>  (int) errCode --> -1
     * <div>If the destination folder doesn't exists and I can't create it</div>  (int) errCode --> -2
     * <div>If the input filename can't be parsed</div> (int) errCode --> -4
     */
    public int downloadFileFromURL(String inputURL, String toDirectory, String forceThisFileName, int connId, final qlaFileDownloaderDelegate connDelegate){


        qlaConnContainer conn;
        String fileName;
        String finalDir;
        String finalFileName;

        if (inputURL == null){
            qlaUtils.DLog("Missing input URL");
            return -1;
        }

        if (toDirectory == null){
            qlaUtils.DLog("Missing input diretory");
            return -1;
        }

        // The folder is created before the URL is parsed, so a later -4 can still leave a new
        // empty folder behind.
        if (! qlaUtils.smCheckIfFileExistsAtPath(toDirectory)){
            /* It doesn't exists, so create it */
            if (! qlaUtils.smCreateDirectory(toDirectory)){
                qlaUtils.DLog("I can' create the destination folder");
                return -2;
            }
        }


        if (connDelegate == null) {
            qlaUtils.DLog("WARNING - CONNECTION DELEGATE IS NULL, IS IT RIGHT?");
        }

        fileName = FilenameUtils.getName(inputURL);
        if (fileName == null){
            qlaUtils.DLog("Invalid file name");
            return -4;
        }

        finalDir = toDirectory;
        // Only one trailing slash is dropped so the join below gives a single separator: "/x/dl/"
        // and "f.zip" become "/x/dl/f.zip".
        if (toDirectory.substring(toDirectory.length() - 1).compareTo("/") == 0){
            finalDir = toDirectory.substring(0, toDirectory.length() - 1);
        }

        if (forceThisFileName == null){
            finalFileName = fileName;
        }
        else{
            finalFileName = forceThisFileName;
        }

        // The first argument is the full output file path (folder plus name), not the folder
        // alone.
        conn = new qlaConnContainer(finalDir+"/"+finalFileName, connId, connDelegate);

        // The constructor checks the input, creates the file and starts the thread. A 0 return
        // only means the request was handed off, and the outcome arrives through the delegate.
        new downloader(conn, inputURL);

        return 0;
    }

    /**
     * Each instance handles one download. The target file is created on the calling thread, and
     * the body is fetched on a new thread.
     */
    private class downloader {
        private com.meltetra.qlibads.qlaFileDownloader.qlaConnContainer connContainer = null;

        private downloader(com.meltetra.qlibads.qlaFileDownloader.qlaConnContainer conn, String inputUrl){
            String dirPath = null;
            String fileName = null;

            if (conn == null) {
                qlaUtils.DLog("Invalid input");
                return;
            }

            if (inputUrl == null){
                qlaUtils.DLog("Invalid input");
                return;
            }

            dirPath = FilenameUtils.getPath(conn.toDirectory);
            fileName = FilenameUtils.getName(conn.toDirectory);

            if (dirPath == null){
                qlaUtils.DLog("Invalid file path");
                return;
            }

            if (fileName == null){
                qlaUtils.DLog("Invalid file name");
                return;
            }

            /* Check if the input directory exists, otherwise create it */
            if (!qlaUtils.smCheckIfFileExistsAtPath(dirPath)) {
                if (!qlaUtils.smCreateDirectory(dirPath)) {
                    qlaUtils.DLog("I can' create the destination folder");
                    return;
                }
            }

            File f = new File(dirPath, fileName);

            try {
                // An existing file is not an error here; it is truncated and overwritten when the
                // body is written.
                f.createNewFile();
            } catch (IOException e) {
                qlaUtils.DLog("IOException: %s", e.getLocalizedMessage());
                return;
            }

            // This is set only after every check passes and before run(), so the thread never sees
            // a null container.
            this.connContainer = conn;

            qlaUtils.DLog("I'll make a request of %s (qCONID:%d)", inputUrl, conn.qCONID);
            this.run(inputUrl);
        }

        /**
         * Tells the delegate how the download ended, in main thread.
         */
        private void tellDelegate(final int statusCode){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connContainer.delegate != null) connContainer.delegate.qlaFDEnded(statusCode, connContainer.connId);
                }
            });
        }

        private void run(final String inUrl){
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {


                    try {
                        URL url = new URL(inUrl);


                        URLConnection connection = url.openConnection();
                        connection.connect();

                        // getContentLength() returns -1 when the length is unknown, so only an
                        // explicit zero length is reported as -5.
                        if(connection.getContentLength()==0){
                            qlaUtils.DLog("Download (from:%s) error:Invalid output file (qCONID:%d)", url, connContainer.qCONID);
                            // Call method delegate in main thread
                            tellDelegate(-5);
                            return;
                        }

                        // download the file
                        InputStream input = new BufferedInputStream(url.openStream(), 8192);
                        // The body is read from a new stream opened on url, not from the
                        // connection checked above.
                        OutputStream output = new FileOutputStream(connContainer.toDirectory);

                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        input.close();
                        qlaUtils.DLog("Download success (from:%s) (saved:%s) download (qCONID:%d)", url, connContainer.toDirectory, connContainer.qCONID);

                        // Call method delegate in main thread
                        tellDelegate(0);
                    }
                    catch (MalformedURLException e) {
                        // Errors here are logged, and the delegate hears of them in main thread.
                        qlaUtils.DLog("Download error:%s", e.getLocalizedMessage());
                        tellDelegate(qlaErrorCodes.KQLIB_ERR_UNDEFINED);
                    }
                    catch (IOException e) {
                        qlaUtils.DLog("Download error:%s", e.getLocalizedMessage());
                        tellDelegate(qlaErrorCodes.KQLIB_ERR_UNDEFINED);
                    }
                }
            }
            );
            thread.start();
        }

    }
    /**
     * This is bound to the main looper, so delegate callbacks run on the UI thread whichever
     * thread started the download.
     */
    Handler handler = null;
    public qlaFileDownloader2 (){
        handler = new Handler(Looper.getMainLooper());
    }
}
