package jp.co.calnera.discpluslib.utilities;

import java.io.File;
import java.util.List;

import jp.co.calnera.discpluslib.helper.ExtendedApplication;

/**
 * File and directory helpers. Relative paths are taken under the app's files directory, or its
 * cache directory for the cache variants.
 */
public class DirectoryUtil {

    public static final String SEPARATOR = File.separator;

    /** Name of the offline licence files the player keeps beside the movies. */
    private static final String KEY_FILE_NAME = "keysetid";

    /**
     * Creates each relative path under the files directory.
     */
    public static void makeDir(List<String> paths) {
        for (String path : paths) {
            new File(ExtendedApplication.getFilesDirPath(), path).mkdirs();
        }
    }

    /**
     * Creates each relative path under the cache directory.
     */
    public static void makeCacheDir(List<String> paths) {
        for (String path : paths) {
            new File(ExtendedApplication.getCacheFilesDirPath(), path).mkdirs();
        }
    }

    /**
     * @return the files directory and the names joined by SEPARATOR
     */
    public static String getDirPath(List<String> dirs) {
        return join(ExtendedApplication.getFilesDirPath(), dirs);
    }

    /**
     * @return the cache directory and the names joined by SEPARATOR
     */
    public static String getCacheDirPath(List<String> dirs) {
        return join(ExtendedApplication.getCacheFilesDirPath(), dirs);
    }

    private static String join(String root, List<String> dirs) {
        StringBuilder path = new StringBuilder(root);
        for (String dir : dirs) {
            path.append(SEPARATOR).append(dir);
        }
        return path.toString();
    }

    /**
     * Deletes a file, or a directory with everything in it. A null or missing path is ignored.
     */
    public static void delete(String path) {
        if (path != null) {
            delete(new File(path));
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Moves everything in one directory into another, then removes the first.
     */
    public static void moveDir(String fromDir, String toDir) {
        File to = new File(toDir);
        to.mkdirs();
        File[] children = new File(fromDir).listFiles();
        boolean moved = true;
        if (children != null) {
            for (File child : children) {
                moved &= child.renameTo(new File(to, child.getName()));
            }
        }
        if (moved) {
            delete(fromDir);
        }
    }

    /**
     * @return the name without its last extension, e.g. "a.b.xml" gives "a.b"
     */
    public static String getNameWithoutExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Deletes the offline licence files anywhere under the directory.
     */
    public static void removeKeyFiles(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    removeKeyFiles(child);
                } else if (KEY_FILE_NAME.equals(child.getName())) {
                    child.delete();
                }
            }
        }
    }
}
