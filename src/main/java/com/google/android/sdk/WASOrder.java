/*
 * Saves and loads one order per uid. file maps a uid to a path under a was_order folder. save
 * writes the uid and then the expiry time there, and load reads them back in that order.
 */
package com.google.android.sdk;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Keeps orders on storage, one file per uid, in the app's temporary directory (on Android its
 * cache directory).
 */
public class WASOrder {

    public static class Order {
        private final String uid;
        private final long expiresTime;

        public Order(String uid, long expiresTime) {
            this.uid = uid;
            this.expiresTime = expiresTime;
        }

        public String getUid() {
            return uid;
        }

        public long getExpiresTime() {
            return expiresTime;
        }
    }

    static File file(String uid) {
        // URL-safe Base64 without wrapping gives a name with no slash and no newline, for example
        // "ab" becomes "YWI=". String.valueOf turns a null uid into the text null before encoding.
        String name = Base64.encodeToString(String.valueOf(uid).getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        return new File(new File(System.getProperty("java.io.tmpdir"), "was_order"), name);
    }

    public static void save(Order order) throws IOException {
        File file = file(order.getUid());
        // The folder is made on the first save. The method throws when the folder is missing and
        // mkdirs cannot make it.
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            throw new IOException("cannot create " + file.getParent());
        }
        // FileOutputStream replaces any earlier order saved for the same uid.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeUTF(order.getUid());
            out.writeLong(order.getExpiresTime());
        }
    }

    /** The saved order of uid, or null when none is saved. */
    public static Order load(String uid) throws IOException {
        File file = file(uid);
        if (!file.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Reads in the order save writes: the uid as modified UTF-8, then the 8-byte expiry. A
            // file that ends early throws EOFException.
            return new Order(in.readUTF(), in.readLong());
        }
    }
}
