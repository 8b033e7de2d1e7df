/*
 * Sends each appended long through a DataOutputStream into a DigestOutputStream, which throws the
 * bytes away but updates an MD5 digest, and then renders that digest as lowercase hex. Call append
 * for every ID and then getCheckSum once.
 */
package ixdadex.hobotnica.com.ixdadex.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Collects IDs in the order they are appended and gives the MD5 of them as hex text, so the same
 * IDs in the same order give the same checksum and other IDs another.
 */
public class CheckSumBuffer {
    private final MessageDigest digest;
    private final DataOutputStream out;

    public CheckSumBuffer() {
        try {
            // Every Java platform must provide MD5, so this checked exception is turned into an
            // unchecked one instead of being declared.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        out = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest));
    }

    public void append(long id) throws IOException {
        // Writes eight big-endian bytes per ID, so appending 1 then 2 hashes differently from 2
        // then 1.
        out.writeLong(id);
    }

    public String getCheckSum() throws IOException {
        out.flush();
        StringBuilder hex = new StringBuilder();
        // digest() resets the MessageDigest, so a second call with no new appends gives the hash
        // of no input.
        for (byte b : digest.digest()) {
            // %02x keeps the leading zero and prints a negative byte unsigned: 10 becomes "0a" and
            // -1 becomes "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public void close() throws IOException {
        out.close();
    }
}
