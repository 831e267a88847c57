/*
 * Reads a whole UTF-8 text file under the external storage root.
 */
package com.lansalix.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
    /**
     * 读取外部存储上 dir 目录下的文本文件，没有该文件时返回 null
     */
    public static String readFileFromSDCard(String dir, String fileName) {
        // dir is string-appended to the root, so it must start with a separator.
        File file = new File(Environment.getExternalStorageDirectory() + dir, fileName);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any I/O failure gives null, not only a missing file.
            return null;
        }
    }
}
