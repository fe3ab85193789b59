package com.meltetra.qlibads;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//@formatter:off
/**
 This class can be used to manage operation onto a zip file
 */
public class qlaFileZipManager{

    /**
     * Unzip the input file to the destination folder
     * @param inputFile - a string with an input file path to unzip
     * @param destinationFolder - a string with an destination folder (if it doesn't exists, I'll create It, otherwise the current content of the folder may be overwritten)
     * @return
     * <div>If the file has been unzipped</div> (int) errCode --> 0
     * <div>If the input params are invalid, the input file doesn't exist or it isn't a zip file</div> (int) errCode --> -7
     * <div>If the destination folder can't be created</div> (int) errCode --> -2
     * <div>If the input file can't be read or it's empty</div> (int) errCode --> -6
     * <div>If any other error happens</div> (int) errCode --> -4
     */
    public static int smUnzipFile(String inputFile, String destinationFolder){
        byte [] data;
        int zipReadBytes;
        String zipFolderPath;
        ByteArrayInputStream file;
        ZipInputStream dataIn;
        byte[] buf = new byte[4096];

        /* Check input params */
        if (inputFile == null) {
            // All argument and input-file problems share -7. Existence is checked before the
            // extension.
            qlaUtils.DLog("Invalid input param");
            return -7;
        }

        /* Check if the input file is a real file */
        if (! qlaUtils.smCheckIfFileExistsAtPath(inputFile)){
            qlaUtils.DLog("Input file doesn't exist");
            return -7;
        }

        /* Check the input file extension */
        if ((! qlaUtils.smCheckFileExtension(inputFile, "zip"))) {
            qlaUtils.DLog("Invalid input file extension");
            return -7;
        }

        /* Check input params */
        if (destinationFolder == null) {
            qlaUtils.DLog("Invalid input param");
            return -7;
        }

        /* Check if the input directory exists, otherwise create it */
        if (! qlaUtils.smCheckIfFileExistsAtPath(destinationFolder)) {
            // The folder is created before the archive is read, so a -6 or -4 can leave it empty
            // or partly filled.
            if (! qlaUtils.smCreateDirectory(destinationFolder)) {
                qlaUtils.DLog("I can't create the output directory");
                return -2;
            }
        }

        /* Check if it ends properly, otherwise fix here */
        if (! destinationFolder.endsWith("/")){
            // Entry names are appended directly to this string when files are opened, so it must
            // end with '/'.
            destinationFolder += "/";
        }

        // The whole archive is held in memory, so its size is bounded by the heap.
        data = qlaUtils.smReadBytesFromFile(inputFile);
        if (data == null){
            qlaUtils.DLog("I can't read input file");
            return -6;
        }

        if (data.length == 0) {
            qlaUtils.DLog("Invalid size of input file");
            return -6;
        }

        try
        {
            file = new ByteArrayInputStream(data);
            dataIn = new ZipInputStream(file);
            ZipEntry entry;
            // The trailing separator keeps a sibling such as "/out/ab" from matching the root
            // "/out/a".
            String destinationRoot = new File(destinationFolder).getCanonicalPath() + File.separator;

            /*
             * We will create different file output streams for
             * different entries.
             * We have to keep reading the zip stream until the ZipEntry found is null
             * which indicates that we have finished reading it.
             */
            while ((entry = dataIn.getNextEntry()) != null)
            {

                /* Skip entries that would end up outside the destination folder */
                if (!new File(destinationFolder, entry.getName()).getCanonicalPath().startsWith(destinationRoot)) {
                    // Names like "../x" resolve outside the root. They are logged and skipped, and
                    // extraction goes on with the next entry.
                    qlaUtils.DLog("Invalid zip entry:%s", entry.getName());
                    continue;
                }

                /*
                 * isDirectory() function of ZipEntry object
                 * returns if this is a directory or not
                 */
                if (entry.isDirectory())
                {
                    /*
                     * We create a new directory in our file system
                     * if it doesn't exist yet.
                     */
                    File folders = new File(destinationFolder, entry.getName());
                    // mkdir() creates only the last level, so parent folders must come from
                    // earlier entries.
                    if (!folders.exists())
                        folders.mkdir();
                }
                else
                {
                    /*
                     * We create the new files, from the ZipInputStream.
                     * The folder where this file needs to be saved is created first, as an
                     * archive need not list its folders.
                     */
                    new File(destinationFolder + entry.getName()).getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(destinationFolder + entry.getName());

                    /*
                     * read(byte[] b) function reads the bytes from the ZipInputStream
                     * and we write those bytes to the FileOutputStream.
                     */
                    try {
                        while ((zipReadBytes = dataIn.read(buf)) != -1)
                            fout.write(buf, 0, zipReadBytes);
                    } finally {
                        /* close the output stream, also when reading or writing fails */
                        fout.close();
                    }
                }
            }

            /* close the ZipInputStream */
            dataIn.close();
        }
        catch(Exception e)
        {
            // The first failing entry ends the whole unzip with -4. Files already written stay in
            // place.
            qlaUtils.DLog("Exception:%s", e.getLocalizedMessage());
            return -4;
        }

        return 0;
    }

}
