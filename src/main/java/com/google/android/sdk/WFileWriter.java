package com.google.android.sdk;

import java.io.File;
import java.io.IOException;

/**
 * Builds a W file over WFileGenerator: folders, files and data, each under a chunk parent path
 * ('/'-separated, "" or null for the top).
 */
public class WFileWriter {
    public WFileGenerator generator = new WFileGenerator();

    public static String chunkPath(String parentPath, String name) {
        String parent = parentPath == null ? "" : parentPath.replaceAll("^/+|/+$", "");
        return parent.isEmpty() ? name : parent + "/" + name;
    }

    /** Adds the folder with everything in it; skipInputTopFolder puts its content right under parentPath. */
    public boolean putFolder(String parentPath, String folderPath, boolean skipInputTopFolder) {
        File folder = new File(folderPath);
        if (!folder.isDirectory()) {
            return false;
        }
        String path = parentPath;
        if (!skipInputTopFolder) {
            path = chunkPath(parentPath, folder.getName());
            if (!generator.addFolder(path)) {
                return false;
            }
        }
        return putChildren(path, folder);
    }

    private boolean putChildren(String parentPath, File folder) {
        File[] children = folder.listFiles();
        if (children == null) {
            return false;
        }
        for (File child : children) {
            String path = chunkPath(parentPath, child.getName());
            boolean added = child.isDirectory()
                    ? generator.addFolder(path) && putChildren(path, child)
                    : generator.addFile(child.getPath(), path);
            if (!added) {
                return false;
            }
        }
        return true;
    }

    public boolean putFile(String parentPath, String filePath) {
        return generator.addFile(filePath, chunkPath(parentPath, new File(filePath).getName()));
    }

    public boolean putData(String parentPath, String name, byte[] data) {
        return generator.addData(data, chunkPath(parentPath, name), 0);
    }

    /** Writes the W file to savePath and answers its path. */
    public String finish(String savePath) throws IOException {
        return generator.finish(savePath);
    }

    public void reset() {
        generator = new WFileGenerator();
    }
}
