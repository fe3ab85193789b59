/*
 * Verifies a file's RSA signature against a certificate shipped as an app raw resource, and
 * computes upper-case hex MD5 and SHA-1 digests of files, strings and byte arrays. smCheckFileSig
 * reads the file and its sibling ".sig" file, and gets the public key from smGetPublicKeyFromFile.
 * That method opens the certificate as a raw resource through smGetISFromRawFile, and
 * smCheckFileSig then checks a SHA1withRSA signature over the whole file. The file and string
 * digest variants read or encode the bytes and pass them to smMd5FromData or smSha1FromData. Bad
 * input and checked exceptions are logged and returned as false or null rather than thrown.
 */
package com.meltetra.qlibads;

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

public class qlaCripto {

    /**
     * Returns true only when every step succeeds and the signature verifies. The signature must
     * sit in a file next to localPath, named with its last extension replaced by ".sig".
     */
    public static boolean smCheckFileSig(String localPath) {

        if (null == localPath) {
            qlaUtils.DLog("Invalid parameter!");
            return false;
        }

        if (!qlaUtils.smCheckIfFileExistsAtPath(localPath)) {
            qlaUtils.DLog("Invalid parameter! File doesn't exist.");
            return false;
        }

        byte[] inputdata = qlaUtils.smReadBytesFromFile(localPath);
        if (inputdata == null) {
            qlaUtils.DLog("File not found");
            return false;
        }

        // The extension is the text after the last dot: "/d/ad.zip" splits into ["/d/ad", "zip"],
        // so the signature path becomes "/d/ad.sig".
        String[] words = localPath.split("\\.");
        if (words == null) {
            qlaUtils.DLog("Internal problem.");
            return false;
        }

        if (words.length == 0) {
            qlaUtils.DLog("Invalid parameter!");
            return false;
        }

        String extension = words[words.length - 1];
        if (extension == null) {
            qlaUtils.DLog("Invalid file extension");
            return false;
        }

        // String.replace changes every occurrence of ".zip" in the whole path, not just the final
        // one. With no dot at all, the extension is the whole path, nothing matches and sigPath
        // equals localPath.
        String sigPath = localPath.replace("."+ extension ,".sig");
        if (extension == null) {
            qlaUtils.DLog("Invalid parameter!");
            return false;
        }

        if (!qlaUtils.smCheckIfFileExistsAtPath(sigPath)) {
            qlaUtils.DLog("Sig file not exists");
            return false;
        }

        byte[] digitalsig = qlaUtils.smReadBytesFromFile(sigPath);
        if (digitalsig == null) {
            qlaUtils.DLog("Invalid signature data");
            return false;
        }

        // The key file is "certificate.pem" under the raw-files path; smGetISFromRawFile later
        // maps this path to the raw resource named "certificate".
        String publicKeyData = qlaUtils.smGetRawFilesPath() + "certificate" + ".pem";
        if (publicKeyData == null) {
            qlaUtils.DLog("Invalid public key data path");
            return false;
        }

        if (!qlaUtils.smCheckIfFileExistsAtPath(publicKeyData)) {
            qlaUtils.DLog("Public key file does not exist");
            return false;
        }

        PublicKey pubKey = smGetPublicKeyFromFile(publicKeyData);
        if (pubKey == null) {
            qlaUtils.DLog("Invalid public key data");
            return false;
        }

        smSha1FromFile(localPath);

        boolean result = true;

        try {
            // Get an instance of the Signature object and initialize it
            // with the public key
            Signature dSig = null;
            // The signature covers the full file contents read at the start, hashed with SHA-1 and
            // signed with RSA, so the ".sig" file must hold the raw signature bytes.
            dSig = Signature.getInstance("SHA1withRSA");
            dSig.initVerify(pubKey);
            dSig.update(inputdata);
            // verify returns false on a mismatch, while malformed signature bytes throw
            // SignatureException, which the catch below also turns into false.
            result = dSig.verify(digitalsig);

        } catch (NoSuchAlgorithmException e) {
            qlaUtils.DLog("NoSuchAlgorithmException:%s", e.getLocalizedMessage());
            return false;
        } catch(InvalidKeyException e){
            qlaUtils.DLog("InvalidKeyException:%s", e.getLocalizedMessage());
            return false;
        }
        catch(SignatureException e){
            qlaUtils.DLog("SignatureException:%s", e.getLocalizedMessage());
            return false;
        }

        return result;
    }

    /**
     * The path is only checked for existence and used to derive the raw resource name; the
     * certificate bytes themselves are read from that raw resource. Returns null on any failure.
     */
    private static PublicKey smGetPublicKeyFromFile(String publicKeyData) {
        if(null == publicKeyData)
        {
            qlaUtils.ELog("Invalid parameter!");
            return null;
        }

        if(!qlaUtils.smCheckIfFileExistsAtPath(publicKeyData))
        {
            qlaUtils.ELog("Invalid parameter! File doesn't exist.");
            return null;
        }

        InputStream stream = smGetISFromRawFile(publicKeyData);
        if(stream == null)
        {
            qlaUtils.ELog("Invalid return of smGetISFromRawFile();");
            return null;
        }

        CertificateFactory factory = null;
        X509Certificate cert = null;

        try {

            factory = CertificateFactory.getInstance("X.509");
            // A CertificateFactory for X.509 accepts DER or PEM-wrapped Base64 data, so the ".pem"
            // resource is parsed straight from the stream.
            cert = (X509Certificate)factory.generateCertificate(stream);

        } catch (CertificateException e) {
            qlaUtils.ELog("CertificateException:%s", e.getLocalizedMessage());
            return null;
        }

        if(cert == null)
        {
            qlaUtils.ELog("Invalid certificate.");
            return null;
        }

        PublicKey publicKey = cert.getPublicKey();

        try {
            // The certificate's signature is checked with its own public key, so only a
            // self-signed certificate is accepted; any exception here discards the key.
            cert.verify(publicKey);

        } catch (SignatureException e) {
            qlaUtils.ELog("SignatureException:%s", e.getLocalizedMessage());
            return null;

        }catch (InvalidKeyException e) {
            qlaUtils.ELog("InvalidKeyException:%s", e.getLocalizedMessage());
            return null;

        }catch (CertificateException e) {
            qlaUtils.ELog("CertificateException:%s", e.getLocalizedMessage());
            return null;

        }catch (NoSuchAlgorithmException e) {
            qlaUtils.ELog("NoSuchAlgorithmException:%s", e.getLocalizedMessage());
            return null;

        } catch (NoSuchProviderException e) {
            qlaUtils.ELog("NoSuchProviderException:%s", e.getLocalizedMessage());
            return null;
        }

        return publicKey;
    }

    /**
     * Maps a path under the raw-files directory to an input stream of the packaged raw resource
     * with the matching name. Returns null when the path lies outside that directory or no context
     * is available.
     */
    private static InputStream smGetISFromRawFile(String localPath)
    {
        if (null == localPath) {
            qlaUtils.ELog("Invalid parameter!");
            return null;
        }

        String basePath = qlaUtils.smGetRawFilesPath();

        if (basePath == null) {
            qlaUtils.ELog("Invalid internal parameter!");
            return null;
        }

        // indexOf must be exactly 0, so the raw-files path has to be a prefix of localPath, not
        // just appear somewhere inside it.
        if (localPath.indexOf(basePath) != 0) { //Verify if localPath contains basePath and if it is at position 0...
            qlaUtils.ELog("Raw children file doesn't exist!");
            return null;
        }

        // replace removes every occurrence of basePath; with basePath "B/", for example,
        // "B/certificate.pem" becomes "certificate.pem".
        String rawRemovedLocalPath = localPath.replace(basePath, "");

        Context ctxt = qlaUtils.smGetContext();
        if (ctxt == null) {
            qlaUtils.ELog("Invalid return of qlaUtils.smGetContext();");
            return null;
        }

        try {

            int imageResId = 0;
            // Raw resource names carry no extension, so only the part before the first dot is
            // used: "certificate.pem" gives "certificate". A name with no dot, or one starting
            // with a dot (index 0), is looked up whole.
            if(rawRemovedLocalPath.indexOf('.') > 0) // 0 because the 1st char
            {
                String[] splitted = rawRemovedLocalPath.split("\\.");
                imageResId = ctxt.getResources().getIdentifier(splitted[0], "raw", ctxt.getPackageName());

            }else
            {
                imageResId = ctxt.getResources().getIdentifier(rawRemovedLocalPath, "raw", ctxt.getPackageName());
            }

            InputStream is = ctxt.getResources().openRawResource(imageResId);
            is.available();

            return is;

        } catch (IOException e) {

            qlaUtils.ELog("IOException:%s", e.getLocalizedMessage());
            return null;

        }
    }

    /**
     * Reads the whole file and returns its MD5 as 32 upper-case hex characters; a missing,
     * unreadable or empty file gives null.
     */
    public static String smMd5FromFile(String localPath)
    {
        if (null == localPath) {
            qlaUtils.ELog("Invalid parameter!");
            return null;
        }

        if (!qlaUtils.smCheckIfFileExistsAtPath(localPath)) {
            qlaUtils.ELog("Invalid parameter! File doesn't exist.");
            return null;
        }

        byte[] inputdata = qlaUtils.smReadBytesFromFile(localPath);
        if (null == inputdata) {
            qlaUtils.ELog("Invalid parameter!");
            return null;
        }

        if (0 == inputdata.length) {
            qlaUtils.ELog("Invalid size of bytes!");
            return null;
        }

        return smMd5FromData(inputdata);
    }

    /**
     * An empty array is rejected rather than hashed, so this never returns the digest of zero
     * bytes.
     */
    public static String smMd5FromData(byte[] inputdata)
    {
        if(null == inputdata)
        {
            qlaUtils.ELog("Invalid parameter!");
            return null;
        }

        if(0 == inputdata.length)
        {
            qlaUtils.ELog("Invalid size of bytes!");
            return null;
        }

        MessageDigest d =null;
        try {

            d = MessageDigest.getInstance("MD5");

        } catch (NoSuchAlgorithmException e) {

            qlaUtils.ELog("NoSuchAlgorithmException:%s", e.getLocalizedMessage());
            return null;
        }

        if(d == null)
        {
            qlaUtils.ELog("Invalid digest!");
            return null;
        }

        d.reset();
        d.update(inputdata, 0, inputdata.length);
        byte[] md5key = d.digest();


        // encodeHex yields two lower-case hex digits per byte, which are then upper-cased: the
        // 16-byte MD5 becomes 32 characters, and bytes 0x0f, 0xa0 would give "0FA0".
        return new String(Hex.encodeHex(md5key)).toUpperCase();
    }

    /**
     * The string is encoded with the platform default charset, so the hash depends on that
     * charset; an empty string gives null.
     */
    public static String smMd5(String input)
    {
        if(null == input)
        {
            qlaUtils.ELog("Invalid parameter!");
            return null;
        }

        byte[] inputdata = input.getBytes();
        if(0 == inputdata.length)
        {
            qlaUtils.ELog("Invalid size of bytes!");
            return null;
        }

        return smMd5FromData(inputdata);
    }

    /**
     * Works like smMd5FromFile but with SHA-1, giving null for a missing, unreadable or empty
     * file.
     */
    public static String smSha1FromFile(String localPath)
    {
        if (null == localPath) {
            qlaUtils.ELog("Invalid parameter!");
            return null;
        }

        if (!qlaUtils.smCheckIfFileExistsAtPath(localPath)) {
            qlaUtils.ELog("Invalid parameter! File doesn't exist.");
            return null;
        }

        byte[] inputdata = qlaUtils.smReadBytesFromFile(localPath);
        if (null == inputdata) {
            qlaUtils.ELog("Invalid parameter!");
            return null;
        }

        if (0 == inputdata.length) {
            qlaUtils.ELog("Invalid size of bytes!");
            return null;
        }

        return smSha1FromData(inputdata);
    }

    /**
     * Mirrors smMd5FromData: null or empty input gives null, otherwise the 20-byte SHA-1 digest
     * comes back as 40 upper-case hex characters.
     */
    public static String smSha1FromData(byte[] inputdata)
    {
        if(null == inputdata)
        {
            qlaUtils.ELog("Invalid parameter!");
            return null;
        }

        if(0 == inputdata.length)
        {
            qlaUtils.ELog("Invalid size of bytes!");
            return null;
        }

        MessageDigest d =null;
        try {

            d = MessageDigest.getInstance("SHA1");

        } catch (NoSuchAlgorithmException e) {

            qlaUtils.ELog("NoSuchAlgorithmException:%s", e.getLocalizedMessage());
            return null;
        }

        if(d == null)
        {
            qlaUtils.ELog("Invalid digest!");
            return null;
        }

        d.reset();
        d.update(inputdata, 0, inputdata.length);
        byte[] sh1key = d.digest();


        return new String(Hex.encodeHex(sh1key)).toUpperCase();
    }

    /**
     * Encodes with the platform default charset before hashing; an empty string gives null.
     */
    public static String smSha1(String input)
    {
        if(null == input)
        {
            qlaUtils.ELog("Invalid parameter!");
            return null;
        }

        byte[] inputdata = input.getBytes();
        if(0 == inputdata.length)
        {
            qlaUtils.ELog("Invalid size of bytes!");
            return null;
        }

        return smSha1FromData(inputdata);
    }

}
