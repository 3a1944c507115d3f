package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for com.dropbox.client2.DropboxAPI of the Dropbox Core SDK v1 (not served; its server
 * is gone). Files live in a local folder: the system property "dropbox.standin.dir", else
 * "dropbox-standin" under java.io.tmpdir. Only the latest revision of a file is kept.
 */
public class DropboxAPI<SESS_T> {

    /**
     * A stored file's metadata.
     */
    public static class Entry {
        /** A digest of the content, so it changes when the content changes. */
        public String rev;
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * Stores length bytes of is at path, replacing what was there.
     */
    public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener)
            throws DropboxException {
        try {
            File file = localFile(path);
            file.getParentFile().mkdirs();
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            OutputStream os = new DigestOutputStream(new FileOutputStream(file), digest);
            try {
                copy(is, os, length, listener);
            } finally {
                os.close();
            }
            Entry entry = new Entry();
            entry.rev = new java.math.BigInteger(1, digest.digest()).toString(16);
            return entry;
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new DropboxException(e);
        }
    }

    /**
     * Writes the file at path to os. rev null means the latest, the only one kept here. (The SDK
     * returns a DropboxFileInfo, which no caller reads.)
     */
    public void getFile(String path, String rev, OutputStream os, ProgressListener listener)
            throws DropboxException {
        File file = localFile(path);
        if (!file.isFile()) {
            throw new DropboxException("Not found: " + path);
        }
        try {
            InputStream is = new FileInputStream(file);
            try {
                copy(is, os, file.length(), listener);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    private static File localFile(String path) {
        String dir = System.getProperty("dropbox.standin.dir",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-standin").getPath());
        return new File(dir, path);
    }

    private static void copy(InputStream is, OutputStream os, long total, ProgressListener listener)
            throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int n;
        while (done < total && (n = is.read(buffer, 0, (int) Math.min(buffer.length, total - done))) != -1) {
            os.write(buffer, 0, n);
            done += n;
            if (listener != null) {
                listener.onProgress(done, total);
            }
        }
    }
}
