/*
 * Computes MD5 and SHA-256 digests as lowercase hex strings, either over a file's bytes or over a
 * string's bytes in the platform default charset. Each method returns null if the digest algorithm
 * is unavailable. The file variant reads the whole file, so it belongs off the main thread.
 */
package com.mobile.bizo.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper {

    // call in background thread
    public static String calculateMD5(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        InputStream is = new FileInputStream(file);
        byte[] buffer = new byte[65536]; ///< read the file in 64KB chunks
        try {
            int read = 0;
            // Each chunk is fed to the digest, so memory use stays at one buffer whatever the file
            // size.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 makes the digest a positive number even when its first byte has the high
            // bit set.
            BigInteger bigInt = new BigInteger(1, md5sum);
            // toString(16) drops leading zeros, e.g. a digest starting with 0x0a gives 31 chars,
            // hence the padding to 32.
            String output = bigInt.toString(16);
            //Fill to 32 chars
            return String.format("%32s", output).replace(' ', '0');
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    public static String calculateMD5(String str) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        md.update(str.getBytes());
        byte digest[] = md.digest();
        BigInteger bigInt = new BigInteger(1, digest);
        // Width is twice the byte count: 16 bytes give 32 hex digits, with leading zeros kept by
        // the 0 flag.
        String md5 = String.format("%0" + (digest.length << 1) + "x", bigInt);
        return md5;
    }

    public static String calculateSHA256(String str) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        md.update(str.getBytes());
        byte digest[] = md.digest();
        BigInteger bigInt = new BigInteger(1, digest);
        String sha256 = String.format("%0" + (digest.length << 1) + "x", bigInt);
        return sha256;
    }
}
