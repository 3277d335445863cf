/*
 * File helpers keyed by a directory and a name: size (0 when missing), existence, and creating an
 * empty file after making its directories.
 */
package kr.co.valreto.android.orangefile.common;

import java.io.File;

public class FileChecker {

    public static long getFileSize(String dir, String name) {
        File file = new File(dir, name);
        return file.exists() ? file.length() : 0;
    }

    public static boolean exists(String dir, String name) {
        return new File(dir, name).exists();
    }

    public static boolean createFile(String dir, String name) {
        try {
            new File(dir).mkdirs();
            // createNewFile returns false when the file already exists; errors are logged and also
            // give false.
            return new File(dir, name).createNewFile();
        } catch (Exception e) {
            Logger.error("createFile : " + e.getMessage());
            return false;
        }
    }
}
