/*
 * File helpers: one streams an asset into a destination file, creating any missing parent
 * directories, and one checks that a path exists and matches the requested file-or-not kind.
 * exists and checkFile are aliases of that check.
 */
package com.quaretix.video.util;

import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * 复制一份asset文件到文件系统
     */
    public static boolean copyAsset(AssetManager am, File dstFile, String srcFileInAsset) throws IOException {
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            is = am.open(srcFileInAsset);

            // A failure to create the directories throws IOException, so the method either returns
            // true or throws and never returns false.
            if (!dstFile.getParentFile().exists()
                    && !dstFile.getParentFile().mkdirs()) {
                throw new IOException();
            }

            // An existing destination file is overwritten from the start.
            fos = new FileOutputStream(dstFile);

            int len;
            byte[] buf = new byte[2048];
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }

            return true;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }

                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * 判定某个路径是否存在，并且其是否为文件与 isFile 参数一致
     */
    public static boolean isFileOfType(String path, boolean isFile) {
        boolean result = false;

        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            // With isFile false, an existing directory or other non-file path counts as a match;
            // null or empty paths give false.
            result = file.exists() && (isFile == file.isFile());
        }

        return result;
    }

    public static boolean exists(String path, boolean isFile) {
        return isFileOfType(path, isFile);
    }

    public static boolean checkFile(String path, boolean isFile) {
        return isFileOfType(path, isFile);
    }

}
