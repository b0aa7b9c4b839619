/*
 * Writes each regular file from the array as one entry of a new zip archive, copying it through an
 * 8 KB buffer, then sets the archive comment before closing.
 */
package com.valbevel.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 壓縮檔案
 */
public class ZipUtils {

    /**
     * Zips the given files (directories are skipped) into zipFile, with comment as the zip comment.
     */
    public static void compressFiles(File[] files, File zipFile, String comment) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            byte[] buffer = new byte[8192];
            if (files != null) {
                for (File file : files) {
                    // Skipping zipFile keeps the archive from reading its own growing output when
                    // it is among the given files.
                    if (!file.isFile() || file.equals(zipFile)) {
                        continue;
                    }
                    // Entries use the bare file name, so two files with the same name from
                    // different folders give a duplicate entry, which ZipOutputStream rejects with
                    // a ZipException.
                    zos.putNextEntry(new ZipEntry(file.getName()));
                    InputStream in = new FileInputStream(file);
                    try {
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            zos.write(buffer, 0, count);
                        }
                    } finally {
                        in.close();
                    }
                    zos.closeEntry();
                }
            }
            if (comment != null) {
                zos.setComment(comment);
            }
        } finally {
            zos.close();
        }
    }
}
