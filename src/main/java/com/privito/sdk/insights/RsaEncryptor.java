/*
 * Encrypts strings with RSA using a public key given as Base64 X.509 data, and implements
 * StringFetcher so that fetch returns the ciphertext as single-line Base64. The constructor
 * decodes the key and sets up one Cipher in encrypt mode with PKCS#1 padding, and this Cipher is
 * reused for every call. Any failure to decode or set up the key, and any failure to encrypt or
 * encode, is rethrown as an IOException.
 */
package com.privito.sdk.insights;

import android.annotation.SuppressLint;

import com.privito.sdk.utils.Base64Coder;
import com.privito.sdk.utils.Base64CoderException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class RsaEncryptor implements StringFetcher {

    /**
     * Already set up in encrypt mode by the constructor, so each doFinal call in encryptBytes uses
     * the same public key.
     */
    private final Cipher cipher;

    @SuppressLint({ "GetInstance", "TrulyRandom" })
    RsaEncryptor(String base64PublicKey) throws IOException {
        Cipher cipher;
        try {
            byte[] publicBytes = Base64Coder.decode(base64PublicKey);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(publicBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(spec);
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        } catch (InvalidKeyException | InvalidKeySpecException | NoSuchPaddingException | NoSuchAlgorithmException | Base64CoderException e) {
            throw new IOException(e);
        }
        this.cipher = cipher;
    }

    @Override
    public String fetch(String data) throws IOException {
        String out;
        try {
            String value = Base64Coder.encode(encryptBytes(data));
            // Strips the platform line separator that the encoder can insert, so the result is one
            // unbroken Base64 line.
            out = value.replace(System.getProperty("line.separator"), "");
        } catch (IllegalBlockSizeException | BadPaddingException | Base64CoderException e) {
            throw new IOException(e);
        }
        return out;
    }

    // longer input is encrypted block by block, 245 bytes at a time
    private byte[] encryptBytes(String data) throws IOException, BadPaddingException, IllegalBlockSizeException {
        // Encodes with the platform default charset, so the same text can give different bytes on
        // devices with different defaults.
        byte[] bytesToEncrypt = data.getBytes(Charset.defaultCharset());
        byte[] encryptedBytes;
        byte[] segment;
        if (bytesToEncrypt.length > 245) {
            int offset = 0;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            while (offset < bytesToEncrypt.length) {
                // Each chunk is encrypted separately and the outputs are appended. For example,
                // 500 bytes become chunks of 245, 245 and 10 bytes, giving three cipher blocks in
                // a row.
                int len = Math.min(245, bytesToEncrypt.length - offset);
                segment = cipher.doFinal(bytesToEncrypt, offset, len);
                outputStream.write(segment);
                offset += 245;
            }
            encryptedBytes = outputStream.toByteArray();
        } else {
            encryptedBytes = cipher.doFinal(bytesToEncrypt);
        }
        return encryptedBytes;
    }
}
