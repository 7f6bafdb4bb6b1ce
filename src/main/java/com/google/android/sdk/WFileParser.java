/*
 * Java front end to the same native library as the generator. A parser is given its input through
 * one of the setDataSource overloads, from a byte array or a file path, and list and
 * loadDataByPath then return the Chunk arrays and byte arrays that native code produces. Each
 * instance sets up its own native state and tracks it in nativeContext, while the static
 * native_unzipWFile works without an instance.
 */
package com.google.android.sdk;

import java.io.IOException;

public class WFileParser {
    static {
        System.loadLibrary("friday");
    }
    /**
     * Shared by all parser instances and set before native_init runs, so the call happens only on
     * the first construction.
     */
    public static boolean nativeInitialized = false;
    public static native void native_init();
    /**
     * Static, so it can be called without constructing a parser; it still depends on the static
     * block having loaded the library, but it does not run native_init itself.
     */
    public static native boolean native_unzipWFile(String wFilePath, String dstDir);
    // Handle to the native state, set by the native library
    public long nativeContext;

    public WFileParser() {
        if (!nativeInitialized) {
            nativeInitialized = true;
            native_init();
        }
        native_setup();
    }

    @Override
    public void finalize() throws Throwable {
        native_finalize();
        super.finalize();
    }

    /**
     * Arrays of these are returned by native_list; the fields are public, so native code and
     * callers can set them directly, and the getters just read them.
     */
    public static class Chunk {
        public boolean isDir;
        public String path;
        public String name;
        public String parent;

        public boolean isDir() {
            return isDir;
        }

        public String getPath() {
            return path;
        }

        public String getName() {
            return name;
        }

        public String getParent() {
            return parent;
        }

        @Override
        public String toString() {
            return "Chunk{" +
                    "isDir=" + isDir +
                    ", path='" + path + '\'' +
                    ", name='" + name + '\'' +
                    ", parent='" + parent + '\'' +
                    '}';
        }
    }

    /**
     * Separate from finalize: calling this does not stop native_finalize from running later when
     * the object is collected.
     */
    public void release() {
        native_release();
    }

    public Chunk[] list(String path) {
        return native_list(path);
    }

    public byte[] loadDataByPath(String path) {
        return native_loadDataByPath(path);
    }

    public void setDataSource(byte[] data) throws IOException {
        native_setDataSource(data);
    }

    /**
     * Java picks between the two overloads by argument type, and each overload forwards to the
     * native method with the same parameter type.
     */
    public void setDataSource(String wFilePath) throws IOException {
        native_setDataSource(wFilePath);
    }

    /**
     * return wFile version
     * */
    public String version() {
        return native_version();
    }

    private native void native_setup();

    private native void native_release();

    private native Chunk[] native_list(String path);

    private native byte[] native_loadDataByPath(String path);

    private native void native_setDataSource(byte[] data) throws IOException;

    private native void native_setDataSource(String wFilePath) throws IOException;

    private native String native_version();

    private native void native_finalize();
}
