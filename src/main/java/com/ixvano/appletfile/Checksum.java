package com.ixvano.appletfile;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksum of the bytes updated since the last reset, given as 32 lower-case hex digits.
 * UploadRequest sends it as a file's MD5_n field; Messages compares it with a language file's
 * Signature.
 */
public class Checksum {
    private MessageDigest md5;

    public Checksum() {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    public void reset() {
        md5.reset();
    }

    public void update(byte[] buffer, int offset, int length) {
        md5.update(buffer, offset, length);
    }

    public String digest() {
        return digestHex();
    }

    public String digestHex() {
        // MessageDigest.digest() also resets the digest, so the next update() starts a new
        // checksum without calling reset().
        byte[] hash = md5.digest();
        StringBuffer hex = new StringBuffer();

        for (int i = 0; i < hash.length; i++) {
            // Bytes are signed, and >> 4 copies the sign bit, so & 0xf keeps only the high nibble:
            // byte 0xAB (-85) gives 'a', then 'b'.
            hex.append(Character.forDigit((hash[i] >> 4) & 0xf, 16));
            hex.append(Character.forDigit(hash[i] & 0xf, 16));
        }

        return hex.toString();
    }
}
