/*
 * Java front end to a native library: the first constructor call runs the one-time static
 * native_init, each instance then sets up its own native state through native_setup, and every
 * public method forwards its arguments unchanged to a matching private native method. Per-instance
 * native state is referred to through nativeContext, and finalize hands it back to native code
 * when the object is collected.
 */
package com.google.android.sdk;

import java.io.IOException;

public class WFileGenerator {
    static {
        System.loadLibrary("friday");
    }
    /**
     * Shared by all instances and set before native_init runs, so only the first construction
     * triggers the call.
     */
    public static boolean nativeInitialized = false;
    public static native void native_init();
    // Handle to the native state, set by the native library
    public long nativeContext;

    public WFileGenerator() {
        if (!nativeInitialized) {
            nativeInitialized = true;
            native_init();
        }
        // Runs for every instance, after the one-time class-wide initialization above.
        native_setup();
    }

    @Override
    public void finalize() throws Throwable {
        // Native cleanup runs before the superclass finalizer, while this object and its
        // nativeContext are still intact.
        native_finalize();
        super.finalize();
    }

    public boolean addFolder(String folderName) {
        return native_addFolder(folderName);
    }

    public boolean addFile(String filePath, String name) {
        return native_addFile(filePath, name);
    }

    public boolean addData(byte[] data, String name, int mode) {
        return native_addData(data, name, mode);
    }

    public String finish(String fileName) throws IOException {
        return native_finish(fileName);
    }

    private native void native_setup();

    private native boolean native_addFolder(String folderName);

    private native boolean native_addFile(String filePath, String name);

    private native boolean native_addData(byte[] data, String name, int mode);

    private native String native_finish(String fileName) throws IOException;

    private native void native_finalize();
}
