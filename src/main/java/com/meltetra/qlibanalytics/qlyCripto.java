/*
 * Checks that a file carries a valid RSA signature from a certificate packaged as an Android raw
 * resource, and turns files, byte arrays or strings into uppercase hex MD5 or SHA-1 digests.
 * smCheckFileSig reads the file and its ".sig" companion and gets the key from
 * smGetPublicKeyFromFile. That method opens the certificate through smGetISFromRawFile and accepts
 * it only if it is self-signed. SHA1withRSA then runs over the whole file. The digest helpers
 * chain file to bytes to data, or string to bytes to data, and return null for missing or empty
 * input instead of hashing zero bytes.
 */
package com.meltetra.qlibanalytics;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Hex;

public class qlyCripto {

    /**
     * Verifies a file against its ".sig" companion using the bundled certificate
     * @param fileName
     */
    public static boolean smCheckFileSig(String fileName){

        // Every failure path logs and returns false, so false covers a bad signature as well as a
        // missing file, key or algorithm.
        if (fileName == null){
            qlyUtils.DLog("Invalid parameter!");
            return false;
        }

        if (!qlyUtils.smCheckIfFileExistsAtPath(fileName)){
            qlyUtils.DLog("Invalid parameter! File doesn't exist.");
            return false;
        }

        byte[] leData = qlyUtils.smReadBytesFromFile(fileName);
        if (leData == null){
            qlyUtils.DLog("File not found");
            return false;
        }

        // The extension is the text after the last dot: "/files/conf.plist" gives "plist", and
        // replacing ".plist" yields "/files/conf.sig".
        String[] leFileNameSplit = fileName.split("\\.");
        if (leFileNameSplit==null){
            qlyUtils.DLog("Internal problem.");
            return false;
        }else if (leFileNameSplit.length == 0){
            qlyUtils.DLog("Invalid parameter!");
            return false;
        }

        String leFileExt = leFileNameSplit[leFileNameSplit.length-1];
        if (leFileExt == null){
            qlyUtils.DLog("Invalid file extension");
            return false;
        }

        String leSigFileName = fileName.replace("." + leFileExt, ".sig");
        if (leFileExt == null){
            qlyUtils.DLog("Invalid parameter!");
            return false;
        }


        if (!qlyUtils.smCheckIfFileExistsAtPath(leSigFileName)){
            qlyUtils.DLog("Sig file not exists");
            return false;
        }

        // The .sig bytes are passed to verify as they are, so the file must hold the binary
        // signature rather than an encoded form.
        byte[] leSigData = qlyUtils.smReadBytesFromFile(leSigFileName);
        if (leSigData == null){
            qlyUtils.DLog("Invalid signature data");
            return false;
        }

        // The certificate path is built under the raw-files path so smGetISFromRawFile can strip
        // that prefix and look it up as the raw resource "certificate".
        String leDerFileName = qlyUtils.smGetRawFilesPath() + "certificate.pem";
        if (leDerFileName == null){
            qlyUtils.DLog("Invalid public key data path");
            return false;
        }

        if (!qlyUtils.smCheckIfFileExistsAtPath(leDerFileName)){
            qlyUtils.DLog("Public key file does not exist");
            return false;
        }

        // A null key means the certificate could not be opened, parsed or proven self-signed.
        PublicKey lePublicKey = smGetPublicKeyFromFile(leDerFileName);
        if (lePublicKey == null){
            qlyUtils.DLog("Invalid public key data");
            return false;
        }

        // DEBUGGING ...
        smSha1FromFile(fileName);

        try {
            // SHA1withRSA hashes the full file content with SHA-1 and checks the RSA signature
            // over it. verify returns false on a mismatch, while a malformed signature throws
            // SignatureException, which also yields false.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(lePublicKey);
            sig.update(leData);

            return sig.verify(leSigData);

        } catch (NoSuchAlgorithmException e) {
            qlyUtils.DLog("NoSuchAlgorithmException:%s", e.getLocalizedMessage());
            return false;
        } catch (InvalidKeyException e) {
            qlyUtils.DLog("InvalidKeyException:%s", e.getLocalizedMessage());
            return false;
        } catch (SignatureException e) {
            qlyUtils.DLog("SignatureException:%s", e.getLocalizedMessage());
            return false;
        }

    }

    /**
     * Return the public key of the certificate in the raw file
     * @param fullPath
     * @return
     */
    private static PublicKey smGetPublicKeyFromFile(String fullPath){

        if (fullPath == null) {
            qlyUtils.ELog("Invalid parameter!");
            return null;
        }

        if (!qlyUtils.smCheckIfFileExistsAtPath(fullPath)){
            qlyUtils.ELog("Invalid parameter! File doesn't exist.");
            return null;
        }

        InputStream isFile = smGetISFromRawFile(fullPath);
        if (isFile == null){
            qlyUtils.ELog("Invalid return of smGetISFromRawFile();");
            return null;
        }

        CertificateFactory cf = null;
        X509Certificate c = null;

        try {
            cf = CertificateFactory.getInstance("X.509");
            // An X.509 CertificateFactory reads one certificate from the stream, in DER or PEM
            // form.
            c = (X509Certificate) cf.generateCertificate(isFile);
        } catch (CertificateException e) {
            qlyUtils.ELog("CertificateException:%s", e.getLocalizedMessage());
            return null;
        }

        if (c == null){
            qlyUtils.ELog("Invalid certificate.");
            return null;
        }

        PublicKey pKey = c.getPublicKey();

        try {
            // Verifying with the certificate's own key succeeds only when it is self-signed; a
            // certificate issued by another key throws here and null is returned.
            c.verify(pKey);
        } catch (SignatureException e) {
            qlyUtils.ELog("SignatureException:%s", e.getLocalizedMessage());
            return null;
        } catch (InvalidKeyException e) {
            qlyUtils.ELog("InvalidKeyException:%s", e.getLocalizedMessage());
            return null;
        } catch (CertificateException e) {
            qlyUtils.ELog("CertificateException:%s", e.getLocalizedMessage());
            return null;
        } catch (NoSuchAlgorithmException e) {
            qlyUtils.ELog("NoSuchAlgorithmException:%s", e.getLocalizedMessage());
            return null;
        } catch (NoSuchProviderException e) {
            qlyUtils.ELog("NoSuchProviderException:%s", e.getLocalizedMessage());
            return null;
        }

        return pKey;
    }

    private static InputStream smGetISFromRawFile(String fullPath){

        if (fullPath == null){
            qlyUtils.ELog("Invalid parameter!");
            return null;
        }

        String lePathToCheck = qlyUtils.smGetRawFilesPath();
        if (lePathToCheck == null){
            qlyUtils.ELog("Invalid internal parameter!");
            return null;
        }

        // The path must start with the raw-files prefix; anything else is refused before resources
        // are touched.
        if (fullPath.indexOf(lePathToCheck) != 0){
            qlyUtils.ELog("Raw children file doesn't exist!");
            return null;
        }

        // Removing the prefix leaves the file name relative to the raw folder.
        String lePosteriorPath = fullPath.replace(lePathToCheck, "");

        // Get context
        Context leContext = qlyUtils.smGetContext();
        if (leContext == null){
            qlyUtils.ELog("Invalid return of qlyUtils.smGetContext();");
            return null;
        }

        try {
            String f_DB = lePosteriorPath; // File with no ext

            // Resource names carry no extension, so everything from the first dot on is dropped:
            // "certificate.pem" becomes "certificate". A name that starts with a dot is kept
            // whole.
            if (lePosteriorPath.indexOf('.') > 0){
                f_DB = lePosteriorPath.split("\\.")[0]; // Remove ext..
            }

            // Looks the name up among the raw resources of the app's own package.
            int resourceid = leContext.getResources().getIdentifier(f_DB, "raw",
                    leContext.getPackageName());
            InputStream    myInput = leContext.getResources().openRawResource(resourceid);
            myInput.available();

            // The caller owns the returned stream; it is not closed here.
            return myInput;
        } catch (IOException e) {
            qlyUtils.ELog("IOException:%s", e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Return md5 string
     * @param fileName
     * @return
     */
    public static String smMd5FromFile(String fileName){

        if (fileName == null) {
            qlyUtils.ELog("Invalid parameter!");
            return null;
        }

        if (!qlyUtils.smCheckIfFileExistsAtPath(fileName)){
            qlyUtils.ELog("Invalid parameter! File doesn't exist.");
            return null;
        }

        byte[] leFileBytes = qlyUtils.smReadBytesFromFile(fileName);
        if (leFileBytes == null) {
            qlyUtils.ELog("Invalid parameter!");
            return null;
        }

        // A zero-byte file returns null instead of a digest of empty input.
        if (leFileBytes.length == 0){
            qlyUtils.ELog("Invalid size of bytes!");
            return null;
        }

        return smMd5FromData(leFileBytes);
    }

    /**
     * Return MD5
     * @param data
     * @return
     */
    public static String smMd5FromData(byte[] data){

        if (data == null){
            qlyUtils.ELog("Invalid parameter!");
            return null;
        }

        // Empty arrays are refused, so every digest returned here covers at least one byte.
        if (data.length == 0){
            qlyUtils.ELog("Invalid size of bytes!");
            return null;
        }

        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            qlyUtils.ELog("NoSuchAlgorithmException:%s", e.getLocalizedMessage());
            return null;
        }

        if (md == null){
            qlyUtils.ELog("Invalid digest!");
            return null;
        }

        md.reset();
        md.update(data, 0, data.length);

        byte[] leRawDigest = md.digest();
        // Hex.encodeHex gives lowercase digits, uppercased here, so the 16 MD5 bytes become 32
        // characters from 0-9 and A-F.
        return new String(Hex.encodeHex(leRawDigest)).toUpperCase();
    }

    /**
     * Return MD5
     * @param cad
     * @return
     */
    public static String smMd5(String cad){

        if (cad == null){
            qlyUtils.ELog("Invalid parameter!");
            return null;
        }

        // getBytes uses the platform default charset, so for non-ASCII text the digest depends on
        // that charset.
        byte[] leBytes = cad.getBytes();
        if (leBytes.length == 0){
            qlyUtils.ELog("Invalid size of bytes!");
            return null;
        }

        return smMd5FromData(leBytes);
    }

    /**
     * Return SHA1
     * @param fileName
     * @return
     */
    public static String smSha1FromFile(String fileName){

        if (fileName == null) {
            qlyUtils.ELog("Invalid parameter!");
            return null;
        }

        if (!qlyUtils.smCheckIfFileExistsAtPath(fileName)){
            qlyUtils.ELog("Invalid parameter! File doesn't exist.");
            return null;
        }

        byte[] leFileBytes = qlyUtils.smReadBytesFromFile(fileName);
        if (leFileBytes == null) {
            qlyUtils.ELog("Invalid parameter!");
            return null;
        }

        if (leFileBytes.length == 0){
            qlyUtils.ELog("Invalid size of bytes!");
            return null;
        }

        return smSha1FromData(leFileBytes);
    }

    /**
     * Return SHA1
     * @param data
     * @return
     */
    public static String smSha1FromData(byte[] data){

        if (data == null){
            qlyUtils.ELog("Invalid parameter!");
            return null;
        }

        if (data.length == 0){
            qlyUtils.ELog("Invalid size of bytes!");
            return null;
        }

        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            qlyUtils.ELog("NoSuchAlgorithmException:%s", e.getLocalizedMessage());
            return null;
        }

        if (md == null){
            qlyUtils.ELog("Invalid digest!");
            return null;
        }

        md.reset();
        md.update(data, 0, data.length);

        byte[] leRawDigest = md.digest();
        // The 20 SHA-1 bytes become 40 uppercase hex characters.
        return new String(Hex.encodeHex(leRawDigest)).toUpperCase();
    }

    /**
     * Return SHA1
     * @param cad
     * @return
     */
    public static String smSha1(String cad){

        if (cad == null){
            qlyUtils.ELog("Invalid parameter!");
            return null;
        }

        byte[] leBytes = cad.getBytes();
        if (leBytes.length == 0){
            qlyUtils.ELog("Invalid size of bytes!");
            return null;
        }

        return smSha1FromData(leBytes);
    }
}
